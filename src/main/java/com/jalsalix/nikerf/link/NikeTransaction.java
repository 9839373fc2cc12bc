/*
 * Groups the operations performed for one request, or for one notification that has no request,
 * and steps through them with a lazily created iterator. A transaction is built either from a
 * request, whose coder it then uses, or from a coder name alone. Callers add operations, then step
 * with hasNextOperation and getNextOperation; resetCurrentOperation rewinds to the first one.
 * Aborting sets a flag and records the status on the request when there is one.
 */
package com.jalsalix.nikerf.link;

import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.util.LogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the list of operations performed on a link for a single request or notification,
 * together with the coder used to interpret them.
 */
public class NikeTransaction 
{
    private static final String ZONE = "LogicalLink";
    private static final String TAG = "Transaction";
    
    private NikeRequest mRequest;
    private List<TransactionOperation> mOperations;
    /**
     * Created by the first hasNextOperation or getNextOperation call and discarded by
     * resetCurrentOperation; operations should all be added before stepping starts, since adding
     * to an ArrayList behind a live iterator makes its next step throw
     * ConcurrentModificationException.
     */
    private Iterator<TransactionOperation> mCurrentOperationIterator;
    private TransactionOperation mCurrentOperation;
    private boolean mAborted = false;
    /**
     * Null for request-based transactions, whose coder is taken from the request instead.
     */
    public final String protocolCoder;

    /**
     * Marker type only; the link casts operations to its concrete operation class.
     */
    public interface TransactionOperation 
    {

    }

    /**
     * A null request is rejected; getCoder then reads the coder from the request.
     */
    public NikeTransaction(NikeRequest request) 
    {
        mOperations = new ArrayList<TransactionOperation>();
        if(request != null) 
        {
            mRequest = request;            
            protocolCoder = null;
        }
        else 
        {
            throw new IllegalArgumentException("request cannot be null. Use NikeTransaction() instead.");
        }
    }

    /**
     * Used for notifications: with no request, abort only sets the flag and sendResponse throws.
     */
    public NikeTransaction(String coder) 
    {
        mOperations = new ArrayList<TransactionOperation>();
        mRequest = null; 
        
        if(coder != null)
        {
            protocolCoder = coder;
        }
        else 
        {
            throw new IllegalArgumentException("coder cannot be null");
        }
    }

    public void abort(int status) 
    {
        abort(status, null);
    }
    
    /**
     * Status and message are stored only when a request exists; the aborted flag is always set.
     */
    public void abort(int status, String statusErrMsg) 
    {
        LogManager.logD(ZONE, TAG, "transaction aborted");
        if(mRequest != null) 
        {
            mRequest.status = status;
            mRequest.statusErrMsg = statusErrMsg;
            LogManager.logD(ZONE, TAG, "status = " + status + ", error message = " + statusErrMsg);
            
        }

        mAborted = true;
    }

	public void addOperation(TransactionOperation operation)
    {
        mOperations.add(operation);
    }

    public String getCoder() 
    {
        // Each constructor sets exactly one of the two, so the request is consulted only when it
        // exists.
        return protocolCoder != null ? protocolCoder : mRequest.getCoder();
    }

    public Iterator<TransactionOperation> getOperationIterator()
    {
        // A fresh iterator, independent of the stepping position.
        return mOperations.iterator();
    }

    public boolean hasNextOperation() 
    {
    	if (mCurrentOperationIterator == null) 
    	{
	        mCurrentOperationIterator = mOperations.iterator();
    	}
        return mCurrentOperationIterator.hasNext();
    }
        
    public boolean isCurrentOperationNull() 
    {
    	return (mCurrentOperation == null);
    }

    public TransactionOperation getCurrentOperation()
    {
    	return mCurrentOperation;
    }
    
    /**
     * Returns null and clears the current operation once the list is exhausted; with two
     * operations, the third call yields null.
     */
    public TransactionOperation getNextOperation()
    {    	
    	if (mCurrentOperationIterator == null)
    	{
    		mCurrentOperationIterator = mOperations.iterator();
    	}
    	
    	mCurrentOperation = null;
    	if (mCurrentOperationIterator.hasNext())
    	{
    		mCurrentOperation = mCurrentOperationIterator.next();
    	}
        return mCurrentOperation;
    }

    public int getNumberOfOperations() 
    {
        return mOperations.size();
    }

    public NikeRequest getRequest() 
    {
        return mRequest;
    }

    public boolean isAborted() 
    {
        return mAborted;
    }

    public void resetCurrentOperation()
    {
    	// The next hasNextOperation or getNextOperation call starts again from the first
    	// operation.
    	mCurrentOperationIterator = null;
    	mCurrentOperation = null;
    	LogManager.logD(ZONE, TAG, "current operation is reset (mCurrentOperation = null).");
    }
    
    /**
     * Throws for notification transactions, which have no request to answer.
     */
    public void sendResponse(NikeRequest response) throws NikeException 
    {
        if(mRequest == null)
        {
            throw new NikeException("No request associated with transaction");
        }
        
        mRequest.sendResponse(response);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("NikeTransaction: coder=").append(getCoder());
        builder.append(" (request = ");
        if(mRequest == null) 
        {
            builder.append("null)");
        }
        else 
        {
            builder.append(mRequest.toString()).append(")");
        }
        return builder.toString();
    }

}
