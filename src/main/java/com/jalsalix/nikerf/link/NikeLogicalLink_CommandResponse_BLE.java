/*
 * Runs the command-response protocol over two GATT characteristics: commands are split into
 * packets and written one at a time to the command characteristic, while responses and unsolicited
 * notifications arrive as notifications on the response characteristic. doStartOperation takes the
 * next operation of the current transaction, builds a packetizer and sends the first packet; each
 * successful write confirmation sends the next, and when the final response packet arrives the
 * response is attached to the operation and the next operation starts. Packets are reassembled per
 * sequence number. Any non-active communication state drops all in-flight state and empties the
 * buffers.
 */
package com.jalsalix.nikerf.link;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.jalsalix.nikerf.CommunicationStateListener;
import com.jalsalix.nikerf.NikeBLEDevice;
import com.jalsalix.nikerf.NikeDevice;
import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.util.Convert;
import com.jalsalix.nikerf.util.LogManager;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Implements command-response protocol using BLE characteristics as the underlying transport
 * mechanism.
 */

public class NikeLogicalLink_CommandResponse_BLE extends NikeLogicalLink_CommandResponse 
											   implements BLEOperationListener 
{
	/**
	 * Bundle key for a ParcelUuid naming the characteristic commands are written to; construction
	 * fails without it, as it does for the response key below.
	 */
	public static final String KEY_CONFIGURATION_CMD_UUID = "LogicalLinkConfigKey_CmdUUID";
	public static final String KEY_CONFIGURATION_RSP_UUID = "LogicalLinkConfigKey_RspUUID";
	
    private static final String ZONE = "LogicalLink";
    private static final String TAG = NikeLogicalLink_CommandResponse_BLE.class.getSimpleName();
    
	/**
	 * Also used as a bit mask in incrementSequenceNumber, so it must stay one less than a power of
	 * two.
	 */
	protected static final int MAX_SEQUENCES = 7;
	
	/**
	 * Indexed directly by sequence number 0..7, hence one more slot than the response buffers.
	 */
	protected PacketConstructor[] mNotificationBuffers = new PacketConstructor[MAX_SEQUENCES+1];
	/**
	 * Indexed by sequence number minus one, because commands only use sequences 1..7.
	 */
	protected ByteArrayOutputStream[] mResponseBuffers = new ByteArrayOutputStream[MAX_SEQUENCES];
    protected GattProxy mGattProxy;
    protected UUID mCmdCharacteristicUuid;
    protected UUID mRspCharacteristicUuid;
    protected BluetoothGattCharacteristic mCmdCharacteristic;
    private CommandResponseOperation mCurrentOperation;
    /**
     * Set once a notification packet arrives, so its later packets go to notification assembly
     * even without the notification marker; cleared on the final packet, an invalid sequence
     * number or a non-active state.
     */
    private boolean mReceivingNotification;
    /**
     * Splits the current operation's command into packets; null when nothing is being sent.
     */
    private BLECommandResponsePacketizer mPacketizer;
    /**
     * Stays 0 until the first doStartOperation call, then cycles through 1..7.
     */
    private int mSeqNum = 0;

    protected NikeLogicalLink_CommandResponse_BLE() {}

    /**
     * Throws NikeException if either characteristic UUID is missing or the device gives no GATT
     * proxy; mDevice must be a NikeBLEDevice for the cast to succeed.
     */
    public NikeLogicalLink_CommandResponse_BLE(NikeDevice mDevice, Bundle configuration) {
        super(mDevice, configuration);
        
        ParcelUuid cmdUuid = (ParcelUuid) configuration.getParcelable(KEY_CONFIGURATION_CMD_UUID);
        if(cmdUuid != null) {
        	mCmdCharacteristicUuid = cmdUuid.getUuid();
        }else {
        	throw new NikeException("Command characteristic unspecified in link configuration");
        }
        
        mGattProxy = ((NikeBLEDevice)mDevice).getBLEGattProxy();
        if(mGattProxy == null) {
        	throw new NikeException("Could not obtain GATT proxy");
        }
        
        // Buffers are created before this listener is registered, since onBLEOperationReceived
        // indexes them.
        initBuffers();

        mGattProxy.registerCharacteristicCallback(mCmdCharacteristicUuid, this);
        
        ParcelUuid rspUuid = (ParcelUuid) configuration.getParcelable(KEY_CONFIGURATION_RSP_UUID);
        if(rspUuid != null) {
        	mRspCharacteristicUuid = rspUuid.getUuid();
        }else {
        	throw new NikeException("Response characteristic unspecified in link configuration");
        }
        mGattProxy.registerCharacteristicCallback(rspUuid.getUuid(), this);
        // Listening on the client characteristic configuration descriptor lets the result of
        // enabling notifications reach the WRITE_DESCRIPTOR branch.
        mGattProxy.registerCharacteristicCallback(NikeBLEDevice.CLIENT_CHARACTERISTIC_CONFIG_UUID, this);

    }

    /**
     * Fills slots 0..6 of both arrays in the loop, then the extra notification slot 7.
     */
    protected void initBuffers() {
        int sequence = 0;
        do {
            mNotificationBuffers[sequence] = new PacketConstructor();
            mResponseBuffers[sequence] = new ByteArrayOutputStream(64);
            sequence++;
        } while(sequence < MAX_SEQUENCES);
        mNotificationBuffers[MAX_SEQUENCES] = new PacketConstructor();
    }
    
    @Override
    protected void doStartOperation() {
        LogManager.logD(ZONE, TAG, "doStartOperation");
        // The previous operation's timer is stopped first; it is restarted only when another
        // operation is actually sent.
        stopOpTimer();

        // check for proper logical link state
        if (!checkCommunicationState()) {
			LogManager.logW(ZONE, TAG, "device not connected. aborting transaction");
			abortCurrentTransaction("device not connected");
		} else {
    		// Advanced on every call, even ones that send nothing, so each operation sent gets a
    		// different number from the one before it.
    		incrementSequenceNumber();

    		NikeTransaction currentTransaction = getCurrentTransaction();
            
            // A response the coder judges erroneous aborts the whole transaction rather than
            // continuing with its remaining operations.
            if (mCurrentOperation != null && mCoder.operationHasError(mCurrentOperation)) {
            	LogManager.logW(ZONE, TAG, "mCurrentOperation: not null and has error (will abort)");
            	LogManager.logW(ZONE, TAG, "  op is:");
                logOperation(mCurrentOperation, ZONE, TAG);
            	abortCurrentTransaction();
            	LogManager.logW(ZONE, TAG, "mCurrentOperation: set to null.");
                mCurrentOperation = null;
            }else if (currentTransaction == null){
            	LogManager.logI(ZONE, TAG, "Current transaction is null");
				startNextTransaction();
			} else if(currentTransaction.hasNextOperation()) {
            	startOpTimer();
            	LogManager.logW(ZONE, TAG, "mCurrentOperation: get next operation from transaction");
                // The cast requires every operation queued on this link to be a
                // CommandResponseOperation.
                mCurrentOperation = (CommandResponseOperation) currentTransaction.getNextOperation();
                mPacketizer = new BLECommandResponsePacketizer(mCurrentOperation);
                LogManager.logV(ZONE, TAG, "sending packet: ");
                logOperation(mCurrentOperation, ZONE, TAG);
                // Only the first packet goes out here; the rest follow one per successful WRITE
                // confirmation in onBLEOperationReceived.
                if (!sendNextPacket()) {
                	LogManager.logE(ZONE, TAG, "sendNextPacket failed");
                }
            } else {
            	LogManager.logV(ZONE, TAG, "Transaction has no more ops");
				
            	LogManager.logW(ZONE, TAG, "mCurrentOperation: save to lastOperation & set to null.");
            	CommandResponseOperation lastOperation = mCurrentOperation;
                mCurrentOperation = null;
                
                // A finished SESSION operation belongs to the authentication exchange, so the
                // transaction goes to handleAuthenticationTransaction, which may queue a follow-up
                // round, and the queue moves on without completing it.
                if(lastOperation.getProtocolLayer() == CommandResponseOperation.ProtocolLayer.SESSION) {
                	LogManager.logV(ZONE, TAG, "  was SESSION op");
                	
                	try {
                		// The current transaction is dropped rather than completed; the local
                		// reference still carries it into the handler.
                		mCurrentTransaction = null;
                		handleAuthenticationTransaction(currentTransaction);
					} catch (NikeException e) {
						LogManager.logE(ZONE, TAG, e.getMessage(), e);
						abortCurrentTransaction();
						return;
					}
                	startNextTransaction();
                }else {
                	LogManager.logV(ZONE, TAG, "  was COMMAND op");
                	LogManager.logV(ZONE, TAG, "  completingCurrentTransaction");
                	completeCurrentTransaction();
                }
            }
        }
    }

    /**
     * Looked up once and cached; the cache is cleared on any non-active state so it is fetched
     * again after reconnecting. Throws NikeException if the proxy cannot find it.
     */
    private BluetoothGattCharacteristic getCommandCharacteristic() {
    	if(mCmdCharacteristic == null) {
    		mCmdCharacteristic = mGattProxy.getCharacteristic(mCmdCharacteristicUuid);
    	}
    	if(mCmdCharacteristic == null) {
    		throw new NikeException("Unable to retrieve command characteristic");
    	}
    	return mCmdCharacteristic;
    }

    private void incrementSequenceNumber() {
    	mSeqNum++;
    	// Masking keeps the value in 0..7; for example 7 + 1 = 8, and 8 & 7 = 0, which is then
    	// bumped to 1.
    	mSeqNum &= MAX_SEQUENCES;
    	if(mSeqNum == 0) {
    		mSeqNum++; // commands use sequence numbers 1..7
    	}
    }

	@Override
	public void onBLEOperationReceived(BLEOperation operation) {
	    LogManager.logD(ZONE, TAG, "onBLEOperationReceived() - type=" + 
	                               operation.getOperationType());

		// received confirmation from Android BLE Stack 
		// of previously queued operation.
		
		BLEOperation.BLEOperationType  type = operation.getOperationType();
		
		// Write confirmations pace the packet stream: success sends the next packet, failure
		// aborts the transaction and drops the packetizer.
		if(type == BLEOperation.BLEOperationType.WRITE) {
		    LogManager.logV(ZONE, TAG, "  Got write op");
			if(operation.getStatus() != BluetoothGatt.GATT_SUCCESS){
				abortCurrentTransaction("Write operation failed");
				mPacketizer = null;
			} else {
				// When the packetizer runs out, this sends nothing and the link waits for the
				// response notifications.
				sendNextPacket();
			}
		} else if(type == BLEOperation.BLEOperationType.NOTIFY) {
			
			BluetoothGattCharacteristic rspCharacteristic = operation.getCharacteristic();
			// Responses and notifications both arrive on the response characteristic; the packet
			// header and the receiving flag decide which assembler gets it.
			BLECommandResponsePacket packet = new BLECommandResponsePacket(rspCharacteristic.getValue());
			if(mReceivingNotification || packet.isNotificationPacket()) {
			    LogManager.logV(ZONE, TAG, "  Got notify op mReceivingNotification=" + 
			                               mReceivingNotification + ", isNotificationPacket=" + 
			                               packet.isNotificationPacket());
				mReceivingNotification = true;
				processNotificationPacket(packet);
			} else {
			    LogManager.logV(ZONE, TAG, "  Got notify op response");
				processResponsePacket(packet);
			}
		} else if(type == BLEOperation.BLEOperationType.NOTIFY_START || 
				  type == BLEOperation.BLEOperationType.WRITE_DESCRIPTOR) {
			// Only failures are acted on; a successful start needs no further step.
			if(operation.getStatus() != BluetoothGatt.GATT_SUCCESS) {
				LogManager.logE(ZONE, TAG, 
							    "Failed to enable notifications in respose characteristic, " +
							    "indicating failure. OP = " + type);
				mGattProxy.indicateFailure();
			}
		} else {
			LogManager.logW(ZONE, TAG, "Got unknown BLE operation type: " + type);
		}

	}

	@Override
	public void processCommunicationStateChanged(CommunicationStateListener.CommunicationState state) {
	    LogManager.logD(ZONE, TAG, getClass().getSimpleName() + ": " + "processCommunicationStateChanged");
		// Entering ACTIVE queues the request to enable response notifications; a NikeException is
		// only logged and leaves the state as it is.
		if(state == CommunicationStateListener.CommunicationState.ACTIVE) {
			try {
				registerRspCharacteristicForNotifications();
			} catch (NikeException e) {
				LogManager.logE(ZONE, TAG, NikeLogicalLink_CommandResponse_BLE.class.getSimpleName()+
						 "$"+"processCommunicationStateChanged" + 
						 " Unable to register for response notifications", e);
			}
		} else {
			// Any other state tears down in-flight work and empties every partial reassembly
			// buffer, so stale packets cannot mix with new ones after reconnecting.
			abortTransactionQueue();
			mCurrentOperation = null;
			mCmdCharacteristic = null;
			mReceivingNotification = false;
			
			if (mCurrentTransaction != null) {
				mCurrentTransaction.abort(1);
				mCurrentTransaction = null;
			}
			
			int i = 0;
			while(i < MAX_SEQUENCES) {
				mNotificationBuffers[i].reset();
				mResponseBuffers[i].reset();
				i++;
			}
			mNotificationBuffers[MAX_SEQUENCES].reset();
		}
	}

	@Override
	public void close() {
		LogManager.logD(ZONE, TAG, "mCurrentOperation: set to null");
        mCurrentOperation = null;
        mPacketizer = null;
        // Operation state is dropped before the base class closes.
        super.close();
	}
	
	// response and notification packet processing
	private void processNotificationPacket(BLECommandResponsePacket packet) {
	    LogManager.logD(ZONE, TAG, "processNotificationPacket()");
	    // Notification sequence numbers index the buffer directly, so 0..7 are valid.
	    int index = packet.getSequenceNumber();
		if(VERBOSE_LOGGING) {
			LogManager.logV(ZONE, TAG, "  index = " + 
						    packet.getPacketIndex() + " of " + packet.getPacketCount());
			LogManager.logV(ZONE, TAG, "  sequence = " + index);
			byte [] buffer = packet.getPacketBuffer();
			if(packet.getPacketIndex() == 0) {
				LogManager.logV(ZONE, TAG, "  length = " + buffer[1]);	
			}
			LogManager.logV(ZONE, TAG, "payload = " + Convert.bytesToHexString(buffer));
		}
		if(index < 0 || index >= mNotificationBuffers.length) {
			LogManager.logE(ZONE, TAG, "Notification packet with invalid sequence number " + index + " dropped");
			// Clearing the flag lets the next packet be classified afresh.
			mReceivingNotification = false;
			return;
		}
		// Index 0 starts a new notification, discarding any partial one left under the same
		// sequence.
		if(packet.getPacketIndex() == 0) { //new notification coming
			mNotificationBuffers[index].reset();
		}
		mNotificationBuffers[index].writePayload(packet);
		// Assembly happens only when the final packet arrives; if an earlier index is missing,
		// getPacket returns null and the notification is dropped.
		if(packet.isFinalPacket()) {
		    LogManager.logD(ZONE, TAG, "processNotificationPacket: is final packet");
			mReceivingNotification = false;
			CommandResponseOperation note = 
				new CommandResponseOperation(NikeLogicalLink_CommandResponse_BLE.class.getSimpleName()+
										     "$"+"processNotificationPacket");
			note.setProtocolLayer(packet.getProtocolLayer());
			ByteArrayOutputStream output = mNotificationBuffers[index].getPacket();
			if(output != null) {
				note.writeResponseData(output);
				// Notifications travel as transactions with no request, interpreted by the named
				// coder.
				NikeTransaction transaction = new NikeTransaction("NotificationCoder");
				transaction.addOperation(note);
				startNotification(transaction);			
			}
            // Reset whether or not assembly succeeded, so the slot is ready for the next
            // notification.
            mNotificationBuffers[index].reset();
		}		
	}

	private void processResponsePacket(BLECommandResponsePacket packet) {
		int seq = packet.getSequenceNumber();
		if(VERBOSE_LOGGING) {
			LogManager.logV(ZONE, TAG, "  index = " + 
						    packet.getPacketIndex() + " of " + packet.getPacketCount());
			LogManager.logV(ZONE, TAG, "  sequence = " + seq);
			byte [] buffer = packet.getPacketBuffer();
			if(packet.getPacketIndex() == 0) {
				LogManager.logV(ZONE, TAG, "  length = " + buffer[1]);	
			}
			LogManager.logV(ZONE, TAG, "payload = " + Convert.bytesToHexString(buffer));
		}
		// Sequence 3 lands in buffer 2; sequence 0 or anything above 7 is dropped.
		int index = seq - 1;
		if(index < 0 || index >= mResponseBuffers.length) {
			LogManager.logE(ZONE, TAG, "Response packet with invalid sequence number " + seq + " dropped");
			return;
		}
		if(packet.getPacketIndex() == 0) { //new response coming
			mResponseBuffers[index].reset();
		}
		packet.writePayloadTo(mResponseBuffers[index]);
		if(packet.isFinalPacket()) {
			// A complete response is attached to whichever operation is in flight, and
			// startNextOperation then continues the transaction.
			if(mCurrentOperation == null) {
				LogManager.logE(ZONE, TAG, "mCurrentOperation: null. ERROR: Received response without pending request: " + packet.toString());
			} else {
				LogManager.logW(ZONE, TAG, "mCurrentOperation: writeResponseData");
				mCurrentOperation.writeResponseData(mResponseBuffers[index]);
				mResponseBuffers[index].reset();
				startNextOperation();
			}
		} else {
            LogManager.logD(ZONE, TAG, "processResponsePacket: not final packet");
		}		
	}
		
	/**
	 * Enabling is asynchronous: the outcome comes back as NOTIFY_START or WRITE_DESCRIPTOR in
	 * onBLEOperationReceived.
	 */
	private void registerRspCharacteristicForNotifications() {
		BluetoothGattCharacteristic rspCharacteristic = 
				mGattProxy.getCharacteristic(mRspCharacteristicUuid);
		BLEOperation op = new BLEOperation(BLEOperation.BLEOperationType.NOTIFY_START);
		op.setCharacteristic(rspCharacteristic);
		mGattProxy.queueOperation(op);
	}

	// assembles a notification from its indexed packets
	private class PacketConstructor {
		/**
		 * Only the initial capacity and the number of slots shown in debug output; more packets
		 * can still be stored.
		 */
		private final int NR_BUFFERS = 4;
		private ByteArrayOutputStream mFinalData;
		/**
		 * Packets keyed by packet index, so they may arrive in any order before the final one.
		 */
		private SparseArray<BLECommandResponsePacket> mPackets;
		
		public PacketConstructor() {
			mFinalData = new ByteArrayOutputStream(256);
			mPackets = new SparseArray<BLECommandResponsePacket>(NR_BUFFERS);
		}
		
		void reset() {
			mFinalData.reset();
			mPackets.clear();
		}

		void writePayload(BLECommandResponsePacket packet) {
			int id = packet.getPacketIndex();
			// A duplicate index discards everything collected so far, including the new packet.
			if(mPackets.get(id) != null) {
				LogManager.logE(ZONE, TAG, "Packet for index "+id+" already received, have: " + 
							    Convert.bytesToHexString(mPackets.get(id).getPacketBuffer()) +
							    " got: " + Convert.bytesToHexString(packet.getPacketBuffer()) +
							    getDebugData());
				reset();
			} else {
				mPackets.put(id, packet);
			}
		}
		
		/**
		 * Needs indexes 0..size-1 with no gap; packets 0, 1 and 3 give size 3, index 2 is missing,
		 * and null is returned. Payloads append to mFinalData, which only reset() clears.
		 */
		ByteArrayOutputStream getPacket() {
			int i = 0;
			int total = mPackets.size();
			while(i < total) {
				BLECommandResponsePacket packet = mPackets.get(i);
				if(packet == null) {
					LogManager.logE(ZONE, TAG, "Packet at index " + i + " not received." + getDebugData());
					return null;
				}
				packet.writePayloadTo(mFinalData);
				i++;
			}
			return mFinalData;
		}
		
		private String getDebugData() {
			StringBuilder builder = new StringBuilder(" Buffered packets: ");
			int i=0;
			while(i<NR_BUFFERS) {
				builder.append("[").append(i).append("] ");
				BLECommandResponsePacket buffered = mPackets.get(i);
				builder.append(buffered == null ? "null" : Convert.bytesToHexString(buffered.getPacketBuffer()));
				builder.append(" ");
				i++;
			}
			return builder.toString();
		}
	}
	
	/**
	 * Returns false when there is no packetizer or it has run out of packets; running out also
	 * drops the packetizer. A true result means exactly one WRITE was queued.
	 */
	private boolean sendNextPacket() {
		boolean new_op = true;
		if(mPacketizer == null) {
			new_op = false;
			LogManager.logW(ZONE, TAG, "sendPacket failed: mPacketizer is null");
		} else {
			// Every packet of the operation carries the current sequence number; the sequence
			// number of the reply selects its buffer in processResponsePacket.
			BLECommandResponsePacket packet = mPacketizer.getNextPacket(mSeqNum);
			if(packet == null) {
                LogManager.logD(ZONE, TAG, "sendNextPacket: packet is null");
				mPacketizer = null;
				new_op = false;
			} else {
				BluetoothGattCharacteristic cmdCharacteristic = getCommandCharacteristic();
				// The packet bytes go into the characteristic value, and the queued WRITE carries
				// that characteristic.
				cmdCharacteristic.setValue(packet.getPacketBuffer());
				BLEOperation bleOp = new BLEOperation(BLEOperation.BLEOperationType.WRITE);
				bleOp.setCharacteristic(cmdCharacteristic);
				mGattProxy.queueOperation(bleOp);
			}
		}
		return new_op;
	}
	
	@Override
	protected void abortCurrentOperation() {
	    // Only forgets the operation; the packetizer and buffers are left untouched.
	    mCurrentOperation = null;
	}
}
