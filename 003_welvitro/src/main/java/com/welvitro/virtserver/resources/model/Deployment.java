/*
 * Tracks one deployed virtual service: its summary, the runner while it runs, and a bounded log of
 * recorded transactions. DeploymentBuilder creates it and subscribes it to the engine, so the
 * @Handler methods receive start, stop, request, response, data source and log-size events. The
 * start, stop, request and response handlers act only when the event's virt is the same object as
 * the summary's virt. startVirt stores the runner that stop hands back to the engine and then
 * clears, and release undoes the subscription.
 */
package com.welvitro.virtserver.resources.model;

import com.eviware.soapui.impl.rest.panels.mock.MockResultMessageExchange;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.ready.virt.datasource.VirtDataSource;
import com.eviware.soapui.ready.virt.datasource.impl.DataSourceUpdatedMessage;
import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.core.event.ModelItemDeletionMessage;
import com.welvitro.servicev.core.VirtItemHelper;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.TcpVirt;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.http.impl.SerializableMockResultMessageExchange;
import com.welvitro.servicev.core.model.impl.jdbc.JdbcMockMessageExchange;
import com.welvitro.servicev.core.model.impl.jms.MessageRoute;
import com.welvitro.servicev.event.MaxTransactionLogUpdateMessage;
import com.welvitro.servicev.event.SvpOnRequestMessage;
import com.welvitro.servicev.event.SvpOnResponseMessage;
import com.welvitro.servicev.event.SvpOnVirtStartMessage;
import com.welvitro.servicev.event.SvpOnVirtStopMessage;
import com.welvitro.servicev.event.VirtRequestAmountUpdateMessage;

import java.util.concurrent.ConcurrentLinkedDeque;

import javax.annotation.Nullable;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deployment {
    private static final Logger logger = LoggerFactory.getLogger(Deployment.class);
    /**
     * Upper bound on the number of transactions kept in the log;
     * handleMaxTransactionLogUpdateMessage can change it at runtime.
     */
    private int maxTransactionLog;

    private final DeploymentSummary summary;

    private final DeploymentBuilder builder;

    private VirtRunner virtRunner;

    /**
     * New transactions are appended at the tail and trimming polls from the head, so the oldest
     * entries are dropped first.
     */
    private final ConcurrentLinkedDeque<SerializableMockResultMessageExchange> transactions = new ConcurrentLinkedDeque<>();

    Deployment(DeploymentBuilder builder, DeploymentSummary summary, int maxTransactionLog) {
        this.builder = builder;
        this.summary = summary;
        this.maxTransactionLog = maxTransactionLog;
    }

    public void release() {
        // Unsubscribing comes first so that no further events reach this deployment while its
        // project is being released.
        this.builder.unsubscribeDeployment();
        Virt virt = summary.getVirt();
        // A deployment whose virt was never set has no project to release and no deletion to
        // announce.
        if (virt != null) {
            GenericMockService genericMockService = virt.getGenericMockService();
            genericMockService.getProject().release();
            EventBus.getEventBus().post(new ModelItemDeletionMessage(genericMockService));
        }
    }

    public Virt getVirt() {
        return summary.getVirt();
    }

    public DeploymentSummary getDeploymentSummary() {
        return summary;
    }

    public String getDeploymentID() {
        return summary.getDeploymentID();
    }

    public VirtRunner startVirt() throws Exception {
        // The runner is kept so that stop and getVirtRunner can reach it later.
        this.virtRunner = builder.svpEngine.start(getVirt());
        return this.virtRunner;
    }

    public void stop() {
        try {
            builder.svpEngine.stop(virtRunner);
        } catch (SvpException e) {
            logger.error("Failed to stop the virtual service [" + virtRunner.getVirt().getName() + "] - ignoring; " +
                    e.getMessage());
        } finally {
            // The runner is cleared even when the engine fails to stop it, so getVirtRunner
            // reports null after any stop call.
            this.virtRunner = null;
        }
    }

    public void updatePort(int port) {
        Virt virt = summary.getVirt();
        // Only TCP-based virts carry a port; for any other virt the call has no effect, and the
        // virt and its virt item are updated together to stay in step.
        if (virt instanceof TcpVirt) {
            ((TcpVirt) virt).setPort(port);
            VirtItemHelper.setPortOn(summary.getVirtItem(), port);
        }
    }

    public void updateAutoStart(boolean autoStart) {
        Virt virt = summary.getVirt();
        if (virt != null) {
            virt.setAutoStart(autoStart);
        }
        // The virt item is updated even when no virt was built, so the setting survives until one
        // is.
        VirtItemHelper.setAutoStartVirt(summary.getVirtItem(), autoStart);
    }

    public ConcurrentLinkedDeque<SerializableMockResultMessageExchange> getTransactions() {
        // Returns the live deque rather than a snapshot, so callers see later additions and
        // trimming.
        return transactions;
    }

    //if Virt was not started it means VirtRunner is null
    @Nullable
    public VirtRunner getVirtRunner() {
        return virtRunner;
    }

    /**
     * Finds a transaction by it's time stamp. Linear search.
     *
     * @param timestamp the time stamp
     * @return the messsage exchange or null if not found
     */
    @Nullable
    public MessageExchange getMessageExchangeByTimestamp(long timestamp) {
        // Iterates from oldest to newest, so when two transactions share a timestamp the older one
        // is returned.
        for (SerializableMockResultMessageExchange transaction : transactions) {
            if (transaction.getTimestamp() == timestamp) {
                return transaction;
            }
        }
        return null;
    }


    @Handler
    public void handleOnStartMessage(SvpOnVirtStartMessage msg) {
        if (isCurrentVirt(msg.getVirtRunner().getVirt())) {
            // A fresh start empties the transaction log and the assertion results, so each run
            // shows only its own data.
            summary.getVirtItem().setRunningAndResetTimerAndCounter(true);
            transactions.clear();
            summary.clearAssertionResults();
        }
    }

    @Handler
    public void handleOnStopMessage(SvpOnVirtStopMessage msg) {
        if (isCurrentVirt(msg.getVirtRunner().getVirt())) {
            summary.getVirtItem().setRunningAndResetTimerAndCounter(false);
        }
    }

    @Handler
    public void handleOnRequestMessage(SvpOnRequestMessage msg) {
        if (isCurrentVirt(msg.getVirtRunner().getVirt())) {
            summary.logRequest();
            // The deployment ID is parsed as a long here, so a non-numeric ID makes this handler
            // throw NumberFormatException.
            EventBus.getEventBus().post(new VirtRequestAmountUpdateMessage(Long.parseLong(getDeploymentID())));
        }
    }

    @Handler
    public void handleOnResponseMessage(SvpOnResponseMessage msg) {
        if (isCurrentVirt(msg.getVirtRunner().getVirt())) {
            summary.addAssertionResults(msg.getVirtAssertionResults());
            recordTransaction(msg);
        }
    }

    private void recordTransaction(SvpOnResponseMessage msg) {
        // The message container is checked before the exchange, so a MessageRoute container wins
        // even when the exchange also matches a later branch.
        if (msg.getMessageContainer() instanceof MessageRoute) {
            transactions.add(new SerializableMockResultMessageExchange((MessageRoute) msg.getMessageContainer()));
        } else if (msg.getMessageExchange() instanceof JdbcMockMessageExchange) {
            transactions.add(new SerializableMockResultMessageExchange((JdbcMockMessageExchange) msg.getMessageExchange()));
        } else if (msg.getMessageExchange() instanceof MockResultMessageExchange)
            transactions.add(new SerializableMockResultMessageExchange((MockResultMessageExchange) msg.getMessageExchange()));
        else {
            logger.error("Unknown transaction type in onResponseMessage " + msg);
            // Unknown types are logged and skipped, and the log is not trimmed in that case.
            return;
        }

        // With maxTransactionLog 3 and a fourth entry just added, the size is 4, so one poll
        // removes the oldest entry; with a limit of 0 the log is emptied after every add.
        while (transactions.size() > maxTransactionLog)
            transactions.poll();
    }

    @Handler
    public void handleDataSourceLoopMessage(DataSourceUpdatedMessage msg) {
        // A deployment with no virt built has no data sources to update.
        GenericMockService genericMockService = this.getVirt() == null ? null : this.getVirt().getGenericMockService();
        if (genericMockService instanceof SvpMockService) {
            SvpMockService svpMockService = (SvpMockService) genericMockService;
            // The data source is looked up by name in the virt's current data sources.
            VirtDataSource vds = svpMockService.getDataSources().getVirtDataSource(msg.getDataSource().getName());
            // ignore signals from previous data sources
            if (vds == msg.getDataSource()) {
                summary.addDataSourceStatus(msg.getDataSourceStatus());
            }
        }
    }

    @Handler
    public void handleMaxTransactionLogUpdateMessage(MaxTransactionLogUpdateMessage msg) {
        // The new limit is applied only when the next transaction is recorded; the existing log is
        // not trimmed here.
        this.maxTransactionLog = msg.getMaxTransactionLog();
    }

    private boolean isCurrentVirt(Virt msgVirt) {
        boolean result;
        // Compares object identity, not equals, so only the exact Virt instance built for this
        // deployment matches.
        if (summary.getVirt() == msgVirt) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

}
