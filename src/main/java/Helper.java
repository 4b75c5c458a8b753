/**
 * Declares no members besides an empty protected constructor.
 */
public final class Helper {

  protected Helper() { }
}
