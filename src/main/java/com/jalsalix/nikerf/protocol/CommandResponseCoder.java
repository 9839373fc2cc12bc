/*
 * Base for coders that build command-response transactions.
 */
package com.jalsalix.nikerf.protocol;

import com.jalsalix.nikerf.link.CommandResponseOperation;
import com.jalsalix.nikerf.link.NikeTransaction;

public abstract class CommandResponseCoder extends NikeProtocolCoder {
	/**
	 * Appends one command-response operation carrying the given protocol layer and command bytes;
	 * each call adds one more operation to the transaction.
	 */
	protected static void addNewOperationToTransaction(
			NikeTransaction transaction, CommandResponseOperation.ProtocolLayer layer, byte[] data) {
		CommandResponseOperation operation = new CommandResponseOperation("NikeProtocolCoder_CommandResponse$addNewOperationToTransaction");
		operation.setProtocolLayer(layer);
		operation.setCommandData(data);
		transaction.addOperation(operation);
	}

}
