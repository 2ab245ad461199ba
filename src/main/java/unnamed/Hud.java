package unnamed;

/**
 * The drawing helpers' common base; VisualEffects and ScreenTransition build on it.
 */
public class Hud {
}
