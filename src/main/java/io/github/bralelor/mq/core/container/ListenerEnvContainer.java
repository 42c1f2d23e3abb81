package io.github.bralelor.mq.core.container;

import org.springframework.context.Lifecycle;

/**
 * Runs the consumers of one listener.
 */
public interface ListenerEnvContainer extends Lifecycle {

    void transferPendingMsg();

}
