/*
 * Environment names, each looked up by its constant name in the environments table.
 */
package app;

public enum EnvironmentName {
    login,
    finance,
    development,
    mi,
    office
}
