package unnamed;

/**
 * Marks the screens that the engine drives through the panel key protocol.
 */
public interface Party {
}
