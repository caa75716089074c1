package com.pelronor;

/**
 * The script assets injected into every finished page: the base first, then the modules' scripts,
 * then the extra and the final one.
 */
public class ScriptSource {
    public static final String BASE_SCRIPT = "md/base.js";
    public static final String EXTRA_SCRIPT = "md/extra.js";
    public static final String FINAL_SCRIPT = "md/final.js";
}
