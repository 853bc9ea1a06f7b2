package app.shared.core.base.ui.listener;

/**
 * A screen that handles the back key itself. onBackKeyPressed returns true when it handled it.
 */
public interface PortraitReadyListener {
    boolean onBackKeyPressed();
}
