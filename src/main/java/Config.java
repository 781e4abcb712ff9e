/**
 * Reads three settings once from application properties: a minimum delay that defaults to 60 and
 * must be numeric for parseInt, and two sound flags.
 */
public interface Config {
	long minimumDelay = Integer.parseInt(GameCore.getAppPropertyOr("Glu-Minimum-Delay", "60"));
	boolean useSoundPrefetch = GameCore.parseBool(GameCore.getAppPropertyOr("Glu-Sound-Use-Prefetch", null));
	boolean useSoundMediaTime = GameCore.parseBool(GameCore.getAppPropertyOr("Glu-Sound-Use-Media-Time", null));
}
