// Stand-in for the host engine's landscape actor: a display object placed at a point of the
// landscape's world, with tap and motion signals.
package yo.lib.mp.gl.landscape.actor;

import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;

public class LandscapeActor extends DisplayObject {
    public final Signal onMotion = new Signal();
    public final Signal onTap = new Signal();
    private final Object context;
    private final DisplayObject body;
    private float worldX;
    private float worldY;
    private float worldZ;
    private float scale = 1f;
    private float rotation;
    private boolean zOrderUpdateEnabled;

    public LandscapeActor(Object context, DisplayObject body) {
        this.context = context;
        this.body = body;
    }

    public Object getContext() { return context; }
    public LandscapeActor getBody() { return this; }
    public DisplayObject getDisplayObject() { return body; }
    public float getWorldX() { return worldX; }
    public void setWorldX(float worldX) { this.worldX = worldX; }
    public float getWorldY() { return worldY; }
    public void setWorldY(float worldY) { this.worldY = worldY; }
    public float getWorldZ() { return worldZ; }
    public void setWorldZ(float worldZ) { this.worldZ = worldZ; }
    /** The view shows world x as it is, so the screen x is the world x. */
    public float getScreenX() { return worldX; }
    public void setScreenX(float screenX) { this.worldX = screenX; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public boolean isZOrderUpdateEnabled() { return zOrderUpdateEnabled; }
    public void setZOrderUpdateEnabled(boolean enabled) { this.zOrderUpdateEnabled = enabled; }

    /** The body's bounds, or null while it has no size. */
    public Rectangle getHitRect() {
        if (body.getWidth() <= 0f) return null;
        return new Rectangle(body.getX(), body.getY(), body.getWidth(), body.getHeight());
    }
}
