/*
 * Tracks one deployed virt at run time: it starts and stops the virt through the engine held by
 * its builder, and reacts to engine events delivered to its annotated handler methods. Each
 * handler first checks that the event's virt is the same instance as the summary's virt, then
 * updates the shared summary: running flag, request log, assertion results or data source status.
 * Responses are also kept in a bounded deque of serializable exchanges, which is cleared on each
 * start. Calling release drops the engine subscription that the builder made when it built this
 * object.
 */
package com.welvitro.virtserver.resources.deployment;

import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.ready.virt.datasource.VirtDataSource;
import com.eviware.soapui.ready.virt.datasource.impl.DataSourceUpdatedMessage;
import com.welvitro.servicev.core.VirtItemHelper;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.http.HttpVirt;
import com.welvitro.servicev.core.model.http.impl.SerializableMockResultMessageExchange;
import com.welvitro.servicev.core.model.impl.jms.MessageRoute;
import com.welvitro.servicev.event.SvpOnRequestMessage;
import com.welvitro.servicev.event.SvpOnResponseMessage;
import com.welvitro.servicev.event.SvpOnVirtStartMessage;
import com.welvitro.servicev.event.SvpOnVirtStopMessage;

import java.util.concurrent.ConcurrentLinkedDeque;

import javax.annotation.Nullable;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deployment {

    private static final Logger logger = LoggerFactory.getLogger(Deployment.class);

    private final DeploymentBuilder builder;
    private final DeploymentSummary summary;
    /**
     * Oldest entries sit at the head, so poll removes them first; getTransactions hands out this
     * live deque itself, not a copy.
     */
    private final ConcurrentLinkedDeque<SerializableMockResultMessageExchange> transactions
            = new ConcurrentLinkedDeque<SerializableMockResultMessageExchange>();
    /**
     * Upper bound on stored transactions, taken from the server configuration by the builder; with
     * zero, each added exchange is removed straight away.
     */
    private int maxTransactions;
    /**
     * Null until startVirt runs, and null again after stop.
     */
    private VirtRunner virtRunner;

    Deployment(DeploymentBuilder builder, DeploymentSummary summary, int maxTransactions) {
        this.builder = builder;
        this.summary = summary;
        this.maxTransactions = maxTransactions;
    }

    /**
     * Undoes the engine subscription made in DeploymentCreator.build, so the handlers stop
     * receiving events; it also clears the builder's reference to this deployment.
     */
    public void release(){
        builder.unsubscribe();
    }

    public Virt getVirt() {
        return summary.getVirt();
    }

    public DeploymentSummary getDeploymentSummary() {
        return summary;
    }

    public String getDeploymentID(){
        return summary.getDeploymentID();
    }

    /**
     * Starts the summary's virt on the builder's engine and keeps the runner so that stop can pass
     * it back.
     */
    public VirtRunner startVirt() throws Exception {
        virtRunner = builder.svpEngine.start(getVirt());
        return virtRunner;
    }

    /**
     * An SvpException from the engine is logged and swallowed, and the runner reference is cleared
     * in every case, so a later getVirtRunner returns null.
     */
    public void stop(){
        try {
            builder.svpEngine.stop(virtRunner);
        } catch (SvpException e) {
            logger.error("Failed to stop Virt [" + virtRunner.getVirt().getName() + "] - ignoring; " + e.getMessage());
        } finally {
            virtRunner = null;
        }
    }

    /**
     * Only HTTP virts have a port: both the virt and its summary item get the new value, and other
     * virt types are left unchanged.
     */
    public void updatePort(int port) {
        Virt virt = summary.getVirt();
        if (virt instanceof HttpVirt){
            ((HttpVirt) virt).setPort(port);
            VirtItemHelper.setPortOn(summary.getVirtItem(), port);
        }
    }

    public ConcurrentLinkedDeque<SerializableMockResultMessageExchange> getTransactions() {
        return transactions;
    }

    @Nullable
    public VirtRunner getVirtRunner() {
        return virtRunner;
    }

    /**
     * Linear scan from oldest to newest that returns the first exchange with exactly this
     * timestamp; null when none match, for example after a restart has cleared the deque.
     */
    @Nullable
    public MessageExchange getMessageExchangeByTimestamp(long timestamp){
        for (SerializableMockResultMessageExchange exchange : transactions){
            if (exchange.getTimestamp() == timestamp){
                return exchange;
            }
        }
        return null;
    }

    /**
     * Handlers match by identity (==) because an event can be delivered to any subscribed
     * deployment. On start the running flag is set and earlier transactions and assertion results
     * are dropped, so the log covers only the current run.
     */
    @Handler
    public void handleOnStartMessage(SvpOnVirtStartMessage message){
        if (matchesVirt(message.getVirtRunner().getVirt())){
            summary.getVirtItem().setRunning(true);
            transactions.clear();
            summary.clearAssertionResults();
        }
    }

    @Handler
    public void handleOnStopMessage(SvpOnVirtStopMessage message){
        if (matchesVirt(message.getVirtRunner().getVirt())){
            summary.getVirtItem().setRunning(false);
        }
    }

    @Handler
    public void handleOnRequestMessage(SvpOnRequestMessage message){
        if (matchesVirt(message.getVirtRunner().getVirt())){
            summary.logRequest();
        }
    }

    @Handler
    public void handleOnResponseMessage(SvpOnResponseMessage message){
        if (matchesVirt(message.getVirtRunner().getVirt())) {
            summary.addAssertionResults(message.getVirtAssertionResults());
            addTransaction(message);
        }
    }

    /**
     * Wraps the response as a serializable exchange, then trims from the head. With
     * maxTransactions 3 and entries A, B, C, adding D makes the size 4; one poll removes A,
     * leaving B, C, D.
     */
    private void addTransaction(SvpOnResponseMessage message) {
        // Routed messages keep their route.
        if (message.getMessageContainer() instanceof  MessageRoute){
            transactions.add(new SerializableMockResultMessageExchange((MessageRoute) message.getMessageContainer()));
        } else {
            transactions.add(new SerializableMockResultMessageExchange(message.getMessageExchange()));
        }
        // keep only the newest maxTransactions entries
        while (transactions.size() > maxTransactions){
            transactions.poll();
        }
    }

    /**
     * The event carries the data source object itself. Status is recorded only when this virt's
     * SvpMockService returns that very instance for the same name, which ignores events about
     * other virts' data sources.
     */
    @Handler
    public void handleDataSourceLoopMessage(DataSourceUpdatedMessage message){
        GenericMockService mockService = getVirt().getGenericMockService();
        if (mockService instanceof SvpMockService) {
            SvpMockService svpMockService = (SvpMockService) mockService;
            VirtDataSource virtDataSource = svpMockService.getDataSources().getVirtDataSource(message.getDataSource().getName());
            if (virtDataSource == message.getDataSource()) {
                summary.addDataSourceStatus(message.getDataSourceStatus());
            }
        }
    }

    private boolean matchesVirt(Virt virt){
        if (summary.getVirt() == virt)
            return true;
        return false;
    }

}
