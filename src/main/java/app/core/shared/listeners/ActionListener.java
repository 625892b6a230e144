package app.core.shared.listeners;

/**
 * Answer to a prompt of AppDialogs: action 1 is yes, 0 no or dismissed; tag names the prompt.
 */
public interface ActionListener {
    void onActionReceived(int action, String tag);
}
