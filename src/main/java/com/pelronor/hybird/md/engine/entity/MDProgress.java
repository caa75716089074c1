package com.pelronor.hybird.md.engine.entity;

import java.io.Serializable;

/**
 * How a window shows page loading: type "circle" (a progress dialog with text) or "progressbar"
 * (a bar in color, such as "#RRGGBB").
 */
public class MDProgress implements Serializable {
    public String type;
    public String text;
    public String color;
}
