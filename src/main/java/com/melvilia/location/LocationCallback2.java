/*
 * Declares an empty public interface with no methods to implement.
 */
package com.melvilia.location;

public interface LocationCallback2 {
}
