/*
 * Holds one integer resource identifier constant for lookup elsewhere.
 */
package resources;

public final class ResourceIds {
    public static final int resourceId = 2131034114;
}
