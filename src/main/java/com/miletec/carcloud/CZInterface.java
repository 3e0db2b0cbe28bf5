/*
 * Interface with one method that returns an ICruzplusService to callers.
 */
package com.miletec.carcloud;

import com.miletec.cruzplus.serv.ICruzplusService;

public interface CZInterface {
    ICruzplusService getCZInterface();
}
