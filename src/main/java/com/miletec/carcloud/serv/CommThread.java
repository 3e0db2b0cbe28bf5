/*
 * Marker annotation with no elements; default retention keeps it out of runtime reflection.
 */
package com.miletec.carcloud.serv;

public @interface CommThread {


}
