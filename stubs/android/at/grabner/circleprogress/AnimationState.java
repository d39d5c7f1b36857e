// Stand-in for Circle-Progress-View (at.grabner.circleprogress): the states CircleProgressView reports.
package at.grabner.circleprogress;

public enum AnimationState {
    IDLE,
    SPINNING,
    END_SPINNING,
    ANIMATING
}
