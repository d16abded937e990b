package kha.prog.mikrotik;

/**
 * A callback type of the native engine.
 */
public class ResourceRecord {
}
