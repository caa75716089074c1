package com.pelronor.hybird.md.engine.entity;

import java.io.Serializable;

/**
 * A window to open: its name, the page it loads, how it shows loading and, when set, the callback
 * that the window registers as it opens.
 */
public class WindowParam implements Serializable {
    public String name;
    public String url;
    public MDProgress progress;
    public String callbackId;
}
