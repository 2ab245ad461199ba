package unnamed;

import java.util.Vector;

public interface GameListener {
    void onKeyPressed(int keyCode);
    void onKeyReleased(int keyCode);
    void onPointerPressed(int x);
    void onPointerReleased(int y);
    void onPointerDragged(int x, int y);
    void onPointerMoved(int x, int y);

    void showMessage(String message);
    void drawText(int flags, int parentId, String text);
    void drawLabel(int identifier, int rotation, String text);
    void setTitle(int xOffset, String title);

    void addSprite(int sprite, Terrain xOffset, String listener, int yOffset);

    void setItems(int id, Vector options);

    void setNamedText(int id, String key, String value);

    void setNamedValue(int id, String key, int value);
}
