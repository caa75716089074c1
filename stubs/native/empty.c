/* Stand-in for the detectors native libraries: an empty shared object, so that System.loadLibrary succeeds. */
