package app.core.shared.listeners;

/**
 * Answer to a prompt of AccountSync: action 1 is yes, 0 no or dismissed; tag names the prompt.
 */
public interface ActionListener {
    void onActionReceived(int action, String tag);
}
