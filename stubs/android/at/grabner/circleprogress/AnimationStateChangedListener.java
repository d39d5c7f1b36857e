// Stand-in for Circle-Progress-View (at.grabner.circleprogress): told of each CircleProgressView
// animation state.
package at.grabner.circleprogress;

public interface AnimationStateChangedListener {

    void onAnimationStateChanged(AnimationState animationState);
}
