/*
 * Supplies the pieces the virtualization UI needs for local SOAP virts: a label and name prefix
 * for new ones, the action that adds them, and setup, north-panel and mini south-panel views built
 * by the injected view factory. The two canHandle overloads pick the items this provider serves: a
 * local HTTP item backed by a WsdlMockService, or a remote state that VirtItemHelper classifies as
 * SOAP. Transaction logging goes to the injected HTTP log adaptor.
 */
package com.welvitro.servicev.provider;

import com.eviware.soapui.impl.wsdl.mock.WsdlMockService;
import com.eviware.soapui.model.Releasable;
import com.google.inject.Inject;
import com.welvitro.servicev.action.virt.AddNewSoapVirtAction;
import com.welvitro.servicev.action.virt.AddNewVirtActionBase;
import com.welvitro.servicev.core.VirtItemHelper;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.VirtItem;
import com.welvitro.servicev.core.virt.http.LocalHttpVirtItem;
import com.welvitro.servicev.model.Controller;
import com.welvitro.servicev.view.SvpViewFactory;
import com.welvitro.servicev.view.virt.inspectors.http.LocalHttpVirtInspector;
import com.welvitro.servicev.view.virt.log.HttpVirtTransactionLogAdaptor;
import com.welvitro.servicev.view.virt.log.VirtTransactionLogAdaptor;

import groovy.swing.SwingBuilder;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

public class SoapLocalVirtResourcesProvider extends CanProvideMessageExchangeAction implements LocalVirtResourcesProvider<LocalHttpVirtItem>
{
    private final AddNewSoapVirtAction newSoapVirtAction;
    private final SvpViewFactory svpViewFactory;
    private final HttpVirtTransactionLogAdaptor logAdaptor;

    @Inject
    SoapLocalVirtResourcesProvider( AddNewSoapVirtAction newSoapVirtAction, SvpViewFactory svpViewFactory,
            HttpVirtTransactionLogAdaptor logAdaptor )
    {
        this.newSoapVirtAction = newSoapVirtAction;
        this.svpViewFactory = svpViewFactory;
        this.logAdaptor = logAdaptor;
    }

    @Override
    public String getLabel()
    {
        return "Empty SOAP";
    }

    @Override
    public String getNewVirtNamePrefix()
    {
        return "SOAP Virt";
    }

    @Override
    public AddNewVirtActionBase getActionForAddingNewVirt()
    {
        return newSoapVirtAction;
    }

    @Override
    public boolean canHandle( VirtItem virtItem )
    {
        // The instanceof test runs first so the cast cannot fail. A LocalHttpVirtItem whose mock
        // service is not a WsdlMockService, or is null, is rejected, because instanceof on null is
        // false.
        return virtItem instanceof LocalHttpVirtItem && ( (LocalHttpVirtItem)virtItem ).getMockService() instanceof WsdlMockService;
    }

    @Override
    public boolean canHandle( RemoteVirtState remoteVirtState )
    {
        return VirtItemHelper.isSoapVirt( remoteVirtState );
    }

    @Override
    public JComponent getSetupView( LocalHttpVirtItem localVirtItem, Controller controller )
    {
        return svpViewFactory.createHttpVirtSetupView( localVirtItem, controller );
    }

    @Override
    public VirtTransactionLogAdaptor<?> getTransactionLogAdaptor()
    {
        return logAdaptor;
    }

    @Override
    public List<? extends JComponent> getExtraComponentsForVirtViewNorthPanel( LocalHttpVirtItem localVirtItem )
    {
        // Arrays.asList wraps the single component in a fixed-size list, so callers cannot add to
        // it or remove from it.
        return Arrays.asList( svpViewFactory.createHttpVirtViewNorthPanelComponent( localVirtItem ).getComponent() );
    }

    @Override
    public JComponent getSouthMiniVirtPanel( VirtItem virtItem )
    {
        return svpViewFactory.createHttpMiniVirtSouthPanel( virtItem );
    }

    @Override
    public Releasable createVirtExtraInformationPanel( SwingBuilder swingBuilder, LocalHttpVirtItem localVirtItem )
    {
        // Building the inspector into the given SwingBuilder is the only effect here.
        LocalHttpVirtInspector.buildWith( swingBuilder, localVirtItem );
        // No Releasable is handed back, so callers must accept null and have nothing to release
        // for this provider.
        return null;
    }
}
