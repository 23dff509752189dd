// Stand-in for the Vosk speech library (org.vosk), which can't be had here: only the members the
// app calls. It loads no acoustic model; it only refuses a folder that doesn't exist.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) throw new IOException("Failed to create a model");
    }
}
