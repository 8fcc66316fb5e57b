/*
 * Checks operating-system ping against loopback. pingRange maps every address from the first to
 * the last, inclusive, to its result, and a reversed range is refused. A name that cannot resolve
 * counts as a failure rather than an error.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalsara.hi.utils.PingTool.PingResult;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PingToolTest {

    @Test
    void pingsLoopbackAndRanges() {
        assertEquals(PingResult.PING_SUCCESS, PingTool.osPing("127.0.0.1", 1000));
        assertEquals(Map.of("127.0.0.1", PingResult.PING_SUCCESS, "127.0.0.2", PingResult.PING_SUCCESS,
                "127.0.0.3", PingResult.PING_SUCCESS), new DataValidation().pingRange("127.0.0.1", "127.0.0.3"));
        assertThrows(IllegalArgumentException.class, () -> new DataValidation().pingRange("127.0.0.3", "127.0.0.1"));
    }

    @Test
    void unknownHostIsAFailure() {
        // The .invalid top-level domain is reserved and never resolves.
        assertEquals(PingResult.PING_FAILURE, PingTool.osPing("nosuchhost.invalid", 1000));
    }
}
