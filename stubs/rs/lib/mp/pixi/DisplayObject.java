// Stand-in for the host engine's display tree: a named node with a place, a size, a colour and children.
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

public class DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();
    private String name = "";
    private float x;
    private float y;
    private float width;
    private float height;
    private float pivotY;
    private int color;
    private boolean visible = true;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public float getPivotY() { return pivotY; }
    public void setPivotY(float pivotY) { this.pivotY = pivotY; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public List<DisplayObject> getChildren() { return children; }

    public void addChild(DisplayObject child) {
        children.add(child);
    }

    public void removeChild(DisplayObject child) {
        children.remove(child);
    }

    public DisplayObject getChildByNameOrNull(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.name)) return child;
        }
        return null;
    }
}
