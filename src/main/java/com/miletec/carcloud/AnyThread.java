/*
 * Declares a marker annotation with no elements and default retention.
 */
package com.miletec.carcloud;

public @interface AnyThread {
}
