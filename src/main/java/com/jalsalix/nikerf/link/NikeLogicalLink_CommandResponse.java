/*
 * Adds an optional authentication exchange to command-response links. The handler class named in
 * the configuration bundle is created by reflection during construction. authenticate() asks the
 * handler for the first message and queues it as a one-operation SESSION-layer transaction. When a
 * SESSION transaction finishes, handleAuthenticationTransaction passes its response bytes to the
 * handler and queues any reply as a new transaction, so the exchange runs one transaction per
 * round until the handler returns null. With no handler configured, authenticate does nothing and
 * the status is NOT_APPLICABLE.
 */
package com.jalsalix.nikerf.link;

import android.os.Bundle;

import com.jalsalix.nikerf.NikeDevice;
import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.data.listener.AuthenticationListener;
import com.jalsalix.nikerf.util.LogManager;

/**
 * Abstract class that is the base of all command response types of communication. Handles
 * authentication exchanges for command-response interactions.
 */
public abstract class NikeLogicalLink_CommandResponse extends NikeLogicalLink implements AuthenticatedLogicalLink 
{
    /**
     * Bundle key whose string value is a fully qualified class name; the class needs a no-argument
     * constructor and must be an AuthenticationHandler, otherwise construction fails with a
     * NikeException.
     */
    public static final String KEY_CONFIGURATION_AUTH_HANDLER_CLASS = "LogicalLinkConfigKey_AuthHandler";
    
    private static final String ZONE = "LogicalLink";
    private static final String TAG = NikeLogicalLink_CommandResponse.class.getSimpleName();
    /**
     * Null when the configuration names no handler class; every authentication path checks for
     * that first.
     */
    protected AuthenticationHandler mAuthenticationHandler;
    
    /**
     * Leaves the handler null, so authentication is disabled for links built this way.
     */
    protected NikeLogicalLink_CommandResponse() {}

    protected NikeLogicalLink_CommandResponse(NikeDevice mDevice, Bundle configuration)
    {
        super(mDevice, configuration);
        // Runs after the base constructor; any reflection or cast failure aborts construction by
        // rethrowing it as a NikeException.
        createAuthenticationHandler(configuration);
    }
    
    @Override
    public void authenticate(byte[] appToken, AuthenticationListener authenticationListener) 
    {
        if(mAuthenticationHandler != null) {
            byte[] out = mAuthenticationHandler.initiateAuthentication(appToken, authenticationListener);
            // The listener given here is what later rounds copy into their own requests through
            // getResponseListener, so the whole exchange reports to the same listener.
            NikeRequest request = new NikeRequest("NotificationCoder", 
                                                  new Object(), authenticationListener);
            NikeTransaction transaction = new NikeTransaction(request);
            
            CommandResponseOperation operation = 
                    new CommandResponseOperation(NikeLogicalLink_CommandResponse.class.getSimpleName() + 
                                                 "$" + "authenticate");
            
            operation.setCommandData(out);
            // The SESSION layer is what makes the BLE subclass route the finished transaction back
            // into handleAuthenticationTransaction instead of completing it.
            operation.setProtocolLayer(CommandResponseOperation.ProtocolLayer.SESSION);
            transaction.addOperation(operation);
            queueTransaction(transaction);
        }
    }
    
    private void createAuthenticationHandler(Bundle configuration) throws NikeException
    {
        String className = configuration.getString(KEY_CONFIGURATION_AUTH_HANDLER_CLASS);
        if(className != null) {
            try {
                Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
                mAuthenticationHandler = (AuthenticationHandler) instance;
            }catch(Exception e) {
                throw new NikeException(e);
            }
        }
    }

    protected void handleAuthenticationTransaction(NikeTransaction transaction) throws NikeException {
        if (mAuthenticationHandler == null) {
            LogManager.logW(ZONE, TAG, "Link does not have a configured authentication handler");
            return;
        }
        
        // Send data through the handler at the appropriate protocol layer
        transaction.resetCurrentOperation();
        CommandResponseOperation op = (CommandResponseOperation) transaction.getNextOperation();
        byte[] in = op.getResponseData();
        // The handler turns the device's reply into the next outgoing message, or returns null
        // when it has nothing more to send, which ends the exchange.
        byte[] out = mAuthenticationHandler.handleDataExchange(in);
        
        // If the handler returns an output buffer, create a new query using the buffer
        // and continue the transaction
        if(out != null)
        {
            NikeRequest request = new NikeRequest("NotificationCoder", new Object(), transaction.getRequest().getResponseListener());
            NikeTransaction newTransaction = new NikeTransaction(request);
            
            CommandResponseOperation newOperation = 
                    new CommandResponseOperation(NikeLogicalLink_CommandResponse.class.getSimpleName() + 
                                                 "$" + "handleAuthenticationTransaction");
            
            newOperation.setCommandData(out);
            newOperation.setProtocolLayer(CommandResponseOperation.ProtocolLayer.SESSION);
            newTransaction.addOperation(newOperation);
            
            // The finished transaction is not reused; each round goes out as a fresh
            // single-operation transaction at the SESSION layer.
            queueTransaction(newTransaction);
        }
    }

    @Override
    public AuthenticatedLogicalLink.AuthenticationStatus getAuthenticationStatus()
    {
        return mAuthenticationHandler == null ? AuthenticatedLogicalLink.AuthenticationStatus.NOT_APPLICABLE : 
                                                mAuthenticationHandler.getAuthenticationStatus();
    }
    
    
}
