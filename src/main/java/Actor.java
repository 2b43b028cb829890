/**
 * A table actor: an animation player with its position and the bounds of its last drawn frame.
 */
public class Actor {

    AnimationPlayer animation;
    int x;
    int y;
    int[] bounds;

    public Actor() {
        animation = new AnimationPlayer();
        bounds = new int[4];
    }

    void setAnimation(int anim, int loops) {
        animation.setAnimation(anim, loops);
    }

    /**
     * Keeps the animation player's position in step with the actor's, so a later animation.paint()
     * draws the actor where it stands.
     */
    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        animation.setPosition(x, y);
    }
}
