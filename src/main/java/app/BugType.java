package app;

// Each constant is the name of the bug count column of that type in the environments table
public enum BugType {
    env_bugs_type_0,
    env_bugs_type_1,
    env_bugs_type_2,
    env_bugs_type_3,
    env_bugs_type_4
}
