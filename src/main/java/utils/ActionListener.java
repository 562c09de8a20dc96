package utils;

/** Told when something the user waits for is over. */
public interface ActionListener {
    void onEnd();
}
