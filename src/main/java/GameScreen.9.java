import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen Nokia canvas. Everything shown here is static, so all callers share one layout state
 * and one point buffer.
 */
public final class GameScreen extends FullCanvas implements Runnable, Constants {
    static Graphics graphics;
    /**
     * Vertex buffer for drawShapes, one x,y pair per entry. Shape tables store indices into it, so
     * every index must be below 96.
     */
    static int[][] points = new int[96][2];
    private static int serveTimer;
    private static boolean ready;
    static final int[][] palette = {{-12290532, -8869844, -13285858, -14399988, -4860322}, {-6670049, -5680338, -12505825, -9819889, -3044001}, {-6670049, -5680338, -12505825, -15262959, -12083629}};
    static int gameMode;
    static int[] effectTimers;
    static boolean fast;
    static int currentCourt;
    static int[][] commands;

    /**
     * Does nothing unless serveTimer is nonzero or fast is set, so GameEngine keeps its earlier
     * margins otherwise. When it runs, menuY = 166 - 52 = 114 and hintY = 176.
     */
    static final void updateLayout() {
        if (serveTimer != 0 || fast) {
            GameEngine.topMargin = 52;
            GameEngine.baseline = 166;
            GameEngine.menuY = GameEngine.baseline - GameEngine.topMargin;
            GameEngine.hintY = GameEngine.baseline + 10;
            if (gameMode == 0) {
                if (fast) {
                    // Only read when fast is set in mode 0, so commands[currentCourt] must be
                    // valid then. The panel flag is false when bit value 2 of entry 3 is set, and
                    // true when it is clear.
                    if ((commands[currentCourt][3] & 2) == 2) {
                        GameEngine.layoutPanel(false, GameEngine.menuY);
                    } else {
                        GameEngine.layoutPanel(true, GameEngine.menuY);
                    }
                } else {
                    GameEngine.layoutPanel(false, GameEngine.menuY);
                }
            } else {
                GameEngine.layoutPanel(true, 0);
            }
        }
    }

    /**
     * Draws a list of shapes whose corners index into {@code points}, shifted by the given offset.
     * A color of 0 means each shape uses the color stored in its own entry.
     */
    static final void drawShapes(int[][] shapes, int color, int offsetX, int offsetY) {
        // With a nonzero color every shape uses it. With 0, each shape sets its own color, and an
        // unknown type keeps the last one.
        int currentColor = color;
        for (int index = 0; index < shapes.length; index++) {
            // Entry layout is type first, then point indices, then extra values. The color slot
            // depends on the type: 3 for types 0, 5 and 16; 4 for types 1 and 7; 5 for types 2, 3,
            // 4 and 6. Unknown types are skipped.
            switch (shapes[index][0]) {
                case 0: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][3];
                    }
                    graphics.setColor(currentColor);
                    graphics.drawLine(x1, y1, x2, y2);
                    break;
                }

                case 1: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    int x3 = points[shapes[index][3]][0] + offsetX;
                    int y3 = points[shapes[index][3]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][4];
                    }
                    Tennis.fillTriangle(x1, y1, x2, y2, x3, y3, currentColor);
                    break;
                }

                case 2: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    int x3 = points[shapes[index][3]][0] + offsetX;
                    int y3 = points[shapes[index][3]][1] + offsetY;
                    int x4 = points[shapes[index][4]][0] + offsetX;
                    int y4 = points[shapes[index][4]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][5];
                    }
                    Tennis.fillQuad(x1, y1, x2, y2, x3, y3, x4, y4, currentColor);
                    break;
                }

                case 32:
                    // effectTimers is indexed by shape position, so it must be at least as long as
                    // any table that holds a type 32 entry. A timer of 0 or less draws nothing.
                    if (effectTimers[index] > 0) {
                        // Shifting left by 8 adds the timer to the green byte of the packed color.
                        // A carry past 255 spills into red.
                        int effectColor = -14713057 + (effectTimers[index] << 8);
                        // The first two corners are moved down 2 pixels and the last two up 1
                        // before filling.
                        Tennis.fillQuad(points[shapes[index][1]][0] + offsetX, points[shapes[index][1]][1] + offsetY + 2, points[shapes[index][2]][0] + offsetX, points[shapes[index][2]][1] + offsetY + 2, points[shapes[index][3]][0] + offsetX, (points[shapes[index][3]][1] + offsetY) - 1, points[shapes[index][4]][0] + offsetX, (points[shapes[index][4]][1] + offsetY) - 1, effectColor);
                    }
                    break;

                case 16: {
                    // Thick line: a second line is drawn one pixel beside the first
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][3];
                    }
                    graphics.setColor(currentColor);
                    graphics.drawLine(x1, y1, x2, y2);
                    // Steep lines are widened sideways and flat ones vertically. Steep lines left
                    // of x 88 widen leftward and others rightward. Flat lines above y 104 widen
                    // downward and others upward. For example, a steep line at x 40 gets a copy at
                    // x 39.
                    if (Math.abs(y1 - y2) > Math.abs(x1 - x2)) {
                        if (x1 < 88) {
                            graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
                        } else {
                            graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
                        }
                    } else if (y1 < 104) {
                        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
                    } else {
                        graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
                    }
                    break;
                }

                case 3: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    int x3 = points[shapes[index][3]][0] + offsetX;
                    int y3 = points[shapes[index][3]][1] + offsetY;
                    int x4 = points[shapes[index][4]][0] + offsetX;
                    int y4 = points[shapes[index][4]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][5];
                    }
                    graphics.setColor(currentColor);
                    // The four corners are joined in stored order and closed back to the first, so
                    // they must be listed around the perimeter.
                    graphics.drawLine(x1, y1, x2, y2);
                    graphics.drawLine(x2, y2, x3, y3);
                    graphics.drawLine(x3, y3, x4, y4);
                    graphics.drawLine(x4, y4, x1, y1);
                    break;
                }

                case 4: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][5];
                    }
                    graphics.setColor(currentColor);
                    int width = 0;
                    int height = 0;
                    // The two points are opposite corners of the bounding box in any order. They
                    // are normalized so width and height are never negative. For example, (30,20)
                    // and (10,50) give x 10, y 20, width 20, height 30.
                    if (x1 > x2) {
                        width = x1 - x2;
                        x1 = x2;
                    } else {
                        width = x2 - x1;
                    }
                    if (y1 > y2) {
                        height = y1 - y2;
                        y1 = y2;
                    } else {
                        height = y2 - y1;
                    }
                    // Entry 3 is the start angle and entry 4 the arc angle, both in degrees as
                    // Graphics expects.
                    graphics.fillArc(x1, y1, width, height, shapes[index][3], shapes[index][4]);
                    break;
                }

                case 5: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][3];
                    }
                    graphics.setColor(currentColor);
                    int width = 0;
                    int height = 0;
                    if (x1 > x2) {
                        width = x1 - x2;
                        x1 = x2;
                    } else {
                        width = x2 - x1;
                    }
                    if (y1 > y2) {
                        height = y1 - y2;
                        y1 = y2;
                    } else {
                        height = y2 - y1;
                    }
                    graphics.fillRect(x1, y1, width, height);
                    break;
                }

                case 6: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][5];
                    }
                    graphics.setColor(currentColor);
                    int width = 0;
                    int height = 0;
                    if (x1 > x2) {
                        width = x1 - x2;
                        x1 = x2;
                    } else {
                        width = x2 - x1;
                    }
                    if (y1 > y2) {
                        height = y1 - y2;
                        y1 = y2;
                    } else {
                        height = y2 - y1;
                    }
                    graphics.drawArc(x1, y1, width, height, shapes[index][3], shapes[index][4]);
                    break;
                }

                case 7: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    int x3 = points[shapes[index][3]][0] + offsetX;
                    int y3 = points[shapes[index][3]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][4];
                    }
                    graphics.setColor(currentColor);
                    graphics.drawLine(x1, y1, x2, y2);
                    graphics.drawLine(x2, y2, x3, y3);
                    graphics.drawLine(x3, y3, x1, y1);
                    break;
                }
            }
        }
    }
}
