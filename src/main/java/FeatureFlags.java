/** Marks the classes that carry game features; QuestManager is one. */
public interface FeatureFlags {
}
