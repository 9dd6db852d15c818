package com.example.webviewtest;

/**
 * Display options passed to the page as JSON; a null colour falls back to the default blue.
 */
public class CssParameters {

    // true to display lines, false to hide it
    public boolean lines;
    // true to display places, false to hide it
    public boolean places;
    // color (hex)
    public String color;

    public CssParameters() {
        this.lines = true;
        this.places = true;
        this.color = "#1f83d3";
    }

    public CssParameters(boolean lines, boolean places, String color) {
        this.lines = lines;
        this.places = places;
        if (color != null)
            this.color = color;
        else
            this.color = "#1f83d3";
    }
}
