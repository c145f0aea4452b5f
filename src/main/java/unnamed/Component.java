package unnamed;

/**
 * What owns a widget's command: a widget answers FIRE only when it has a command and an owner.
 */
public interface Component {
}
