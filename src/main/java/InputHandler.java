/**
 * Marker type of the key-input state; it declares no members.
 */
public interface InputHandler {
}
