// Stand-in for Circle-Progress-View (at.grabner.circleprogress): what CircleProgressView writes in its
// middle (TEXT: its own text, empty unless set).
package at.grabner.circleprogress;

public enum TextMode {
    /**
     * The library also has PERCENT and VALUE.
     */
    TEXT
}
