/*
 * Reads messages from a RocketMQ topic with a pull consumer and emits one single-field row per
 * message. On the first processRow call the output row metadata is built and the consumer started.
 * processMessage then drains each queue of the topic once, saves the consumed offsets and shuts
 * the consumer down, after which the step signals that its output is done. The consumer field is
 * shared with stopRunning, which also shuts it down when the step is stopped.
 */
package org.pentaho.di.trans.steps.mqinput;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullStatus;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class MQInput extends BaseStep implements StepInterface {
	private static Class<?> PKG = MQInputMeta.class;
	
	private MQInputMeta meta;
	private MQInputData data;

	DefaultMQPullConsumer consumer;
	public MQInput(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}
	  
	/**
	 * Returning false when no name server address is set makes the step fail before any row is
	 * processed.
	 */
	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
	  meta = (MQInputMeta) smi;
	  data = (MQInputData) sdi;
	  if (super.init(smi, sdi)) {
	    boolean passed = true;

	    // Must specify the name server address.
	    if(Const.isEmpty(meta.getNamesrvAddr())) {
	      logError(BaseMessages.getString(PKG, "MQOuput.Exception.NamesrvAddrIsNeeded"));
	      passed = false;
	    }
	  
	    if(!passed)
	      return false;
	    	
	    return true;
	  }
	  return false;
	}
	
	
	/**
	 * Builds a one-column row holding the raw body bytes when lazy conversion is on, otherwise the
	 * body decoded with the platform default charset.
	 */
	private Object[] getOneRow(MessageExt message) {
		Object[] row = new Object[1];
		
		if ( meta.isLazyConversionActive() ) {
			row[0] = message.getBody();
		} else {
			row[0] = new String(message.getBody());
		}
		
		return row;
	}
	
	/**
	 * Creates and starts the pull consumer from the group, name server and instance settings; if
	 * start fails it logs, records one error and returns false so processRow stops.
	 */
	public boolean initClient() {
		consumer = new DefaultMQPullConsumer(meta.getConsumerGroupName());
		consumer.setNamesrvAddr(meta.getNamesrvAddr());
		consumer.setInstanceName(meta.getInstanceName());
		
	
		try {
			consumer.start();
		} catch (MQClientException e) {
			logError(BaseMessages.getString(PKG, "MQOuput.Exception.Run", e.getMessage()));
	    	logError(Const.getStackTracker(e));
	    	setErrors(1);
	    	return false;
		}
		
		return true;
	}
	
	
	private boolean processMessage() {
		
		try {
			Set<MessageQueue> mqs = consumer.fetchSubscribeMessageQueues(meta.getTopic());
		    for (MessageQueue mq : mqs) {
		        // A negative stored offset is raised to 0, so pulling begins at the start of the
		        // queue.
		        long offset = consumer.fetchConsumeOffset(mq, false);
		        if (offset < 0)
		            offset = 0;
		        
		        // Pull from this queue until it is drained, then store the offset and move on.
		        while (true) {
                    // Pulls at most 32 messages matching the subscription expression, blocking
                    // while none are found; the next begin offset then becomes the working offset.
                    PullResult pullResult = consumer.pullBlockIfNotFound(mq, meta.getSubExpression(), offset, 32);
                    PullStatus pullStatus=pullResult.getPullStatus();
                    offset = pullResult.getNextBeginOffset();
                    
                    switch (pullStatus) {
	                    case FOUND:
	                        List<MessageExt> msgs = pullResult.getMsgFoundList();
	                        if (msgs != null) {
	                            for (MessageExt msg : msgs) {
	                            	Object[] outputRowData = getOneRow(msg);
	                          
	                            	putRow(data.outputRowMeta, outputRowData);
	                            	
	                                incrementLinesInput();
	                                
	                            }
	                        }
                          		 
	                       // When the next offset equals the queue's max offset the queue is
	                       // drained, so the offset is saved and persisted; this break leaves only
	                       // the switch, and the break below then ends the loop.
	                       if (offset == pullResult.getMaxOffset()) {
                               consumer.updateConsumeOffset(mq, offset);
                               
                               consumer.getDefaultMQPullConsumerImpl().getOffsetStore().persistAll(mqs);
                               break;
                             }
                          
                           // The queue is not yet drained, so pulling goes on.
                           continue;
                      case NO_NEW_MSG:
                           consumer.updateConsumeOffset(mq, offset);
                            
                           consumer.getDefaultMQPullConsumerImpl().getOffsetStore().persistAll(mqs);
                 
                           break;
 
                      // Any other status retries the pull with the updated offset.
                      default:
                       continue;
                       }
                     
		        	
		        	// Reached only after a break out of the switch, ending work on this queue.
		        	break;
		        }
		    }
		    
		    // Pauses one second after every queue has been drained.
		    TimeUnit.MILLISECONDS.sleep(1000);
		} catch (Exception e) {
	    	logError(BaseMessages.getString(PKG, "MQOuput.Exception.Run", e.getMessage()));
	    	logError(Const.getStackTracker(e));
	    	setErrors(1);
	    	return false;
	    }
		finally {
			if (consumer != null) {
				System.out.println("shutdown consumer");
				consumer.shutdown();
			}
		}
	    
	    return true;
	}
	
	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
		if (first) {
			first = false;
		      
		    data.outputRowMeta = new RowMeta();
		    meta.getFields(data.outputRowMeta, getStepname(), null, null, this);
		    	      
		    if (!initClient()) {
		    	return false;
		    }
		      
		}
			
		// Its result is not checked, so a failure shows only through the error count it sets.
		processMessage();
		
		setOutputDone();
		
		// Returning false tells the framework that no more rows follow, so the step does one pass.
		return false;
		
		
	}
	
	  @Override
	  public void dispose(StepMetaInterface smi, StepDataInterface sdi) {

		super.dispose(smi, sdi);

	  }

	/** Shut down the consumer when the step is stopped */
	  @Override
	  public void stopRunning(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
	    super.stopRunning(smi, sdi);
	    
	    this.meta=(MQInputMeta)smi;
	    this.data=(MQInputData)sdi;
	    
		// consumer is still null if processRow never started it.
		if (consumer != null) {
			consumer.shutdown();
		}
	    setStopped(true);

	  }
	  
	public static void main(String[] args){
		
		
	}
}
