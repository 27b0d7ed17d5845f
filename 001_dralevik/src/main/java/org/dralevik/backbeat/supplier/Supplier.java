package org.dralevik.backbeat.supplier;

import org.dralevik.backbeat.BackBeatException;
import org.dralevik.backbeat.dataportal.DataPortal;
import org.dralevik.backbeat.io.ForwardConduit;
import org.dralevik.backbeat.transformer.Transformer;
import org.dralevik.backbeat.transformer.TransformerException;
import org.dralevik.backbeat.validation.ValidationException;
import org.dralevik.backbeat.validation.Validator;
import org.dralevik.chambers.EntityRetriever;
import org.dralevik.chambers.RetrieverException;

/**
 * This abstract class implements methods for classes that take data from
 * a data store and send that data to another process.
 */
public abstract class Supplier{

  /**
   * Each component below is optional. When it is null, the matching pipeline step passes its input
   * through unchanged.
   */
  private Transformer outboundTransformer = null;

  private Transformer inboundTransformer = null;
  private DataPortal dataPortal = null;
  private ForwardConduit forwardConduit = null;
  private EntityRetriever retriever = null;
  private Validator validator;

  /**
   * Returns the Transformer <code>outboundTransformer</code> objects
   *
   * @return Transformer
   */
  public Transformer getOutboundTransformer() {
    return outboundTransformer;
  }

  /**
   * Sets the value of the Object to be used to transform outbound data to a format
   * eligible for transfer to the data portal into its mapped field in this bean.
   *
   * @param aOutboundTransformer Transformer containing a transform method which takes
   * one object in and returns one object out.
   */
  public void setOutboundTransformer(Transformer aOutboundTransformer) {
    outboundTransformer = aOutboundTransformer;
  }

  /**
   * Returns the Object used to transform the inbound data from the data portal
   * into a suitable internal form
   *
   * @return Transformer an object containing a method transform which will take
   * one object in and return one result
   */
  public Transformer getInboundTransformer() {
    return inboundTransformer;
  }

  /**
   * sets the value of the Object to be used to transform inbound data to a suitable
   * internal form
   *
   * @param aInboundTransformer Transformer to be used to transform inbound data from the
   * external form given into an internal form suitable for use within this program
   */
  public void setInboundTransformer(Transformer aInboundTransformer) {
    inboundTransformer = aInboundTransformer;
  }

  /**
   * returns the value of the data portal object used to send data to the
   * external execuction endpoint
   *
   * @return DataPortal
   */
  public DataPortal getDataPortal() {
    return dataPortal;
  }

  /**
   * sets the value of the DataPortal which contains a method called getData
   * which takes one object in and returns one Object out
   *
   * @param aDataPortal synthetic object which hides the details of how to take data in through a
   * single method interface
   */
  public void setDataPortal(DataPortal aDataPortal) {
    dataPortal = aDataPortal;
  }

  /**
   * returns an object containing a method which can forward data onward from this
   * process
   *
   * @return ForwardConduit
   */
  public ForwardConduit getForwardConduit() {
    return forwardConduit;
  }

  /**
   * sets the object which will be used to send data on from this process to
   * another
   *
   * @param aForwardConduit ForwardConduit an object used to forward data onward
   * to the next process
   */
  public void setForwardConduit(ForwardConduit aForwardConduit) {
    forwardConduit = aForwardConduit;
  }

  /**
   * returns an object which can verify the information returned to it.
   * <code>null</code> is a valid return value.
   * @return Validator
   */
  public Validator getValidator(){
        return validator;
    }

  public void setValidator(Validator aValidator){
      validator = aValidator;
  }


 /**
  * Given an object which identifies the information to be retrieved
  * from the data store, this method return the internal representation
  * of the information that was requested.
  * If no retriever is set, the identifier itself is returned.
  *
  * @param requestIdentifier an Object which identifies the information to be fetched
  * @return Object internal form of the retrieved object
  * @throws SupplierException thrown when any exception happens within this method
  * */
  protected Object retrieveRequest(Object requestIdentifier) throws
      SupplierException{
    EntityRetriever fetch = getRetriever();
    if(fetch == null){
      // With no retriever the identifier itself becomes the request, for example a request ID
      // String is handed to the transformer as is.
      return requestIdentifier;
    }

    try{
      return fetch.retrieve(requestIdentifier);
    } catch (RetrieverException re){
        throw new SupplierException("Supplier:retrieveRequest:RetrieveException:"
                                    + re.getMessage(),re);
    }
  }

  /**
   * transforms the information to be requested to a form suitable for
   * forwarding to an external object
   *
   * @param internalForm Object the information in a form internal to this program
   * which tells what data should be sent outward from this process to an external
   * process
   * @throws SupplierException thrown for any problems during processing
   * @return Object an object in the format to be forwarded outward from this
   * process
   */
  protected Object transformRequest(Object internalForm) throws
      SupplierException {

      Transformer xform = getOutboundTransformer();
      if(xform == null){
          return internalForm;
      }
      try {
            return xform.transform(internalForm);

      }catch(TransformerException ex) {
        throw new SupplierException("Supplier:transformRequest"
                                    + ":TransformerException:" + ex.getMessage(), ex);
      }

  }



  /**
   *  given an object in an external format,
   * this method forwards it to an external object.
   * A {@link DataPortal} is used
   * to handle the particulars of the low-level functions of sending the request
   *
   * @param externalForm Object the information in a format
   * representing what should be forwarded.
   * forwarding to an external object
   * @throws SupplierException thrown for any problems during processing
   * @return Object an object in the format transmitted back from the external program. If
   * null is returned, it is presumed that nothing was returned from the external program
   */

  protected Object forwardRequest(Object externalForm) throws
      SupplierException {
      DataPortal portal = getDataPortal();
      if(portal == null){
          // With no portal the request is returned unchanged, so the response is the transformed
          // request itself.
          return externalForm;
      }

      try {
        return portal.getData(externalForm);

      }
      catch(BackBeatException backbeatEx) {
          // Prints the stack trace to standard error as well as wrapping it, so the failure
          // appears even if the caller drops the cause.
          backbeatEx.printStackTrace();
        throw new SupplierException("Supplier:forwardRequest"
                                    + ":IOException:" + backbeatEx.getMessage(), backbeatEx);
      }

  }

  /**
   * listens for the data which has been requested from the DataPortal.
   * A {@link DataPortal} handles the
   * low-level functions of sending/receiving data
   *
   * @param inContext Object the information in a format
   * appropriate for the data portal in use
   * forwarding to an external object
   * @throws SupplierException thrown for any problems during processing
   * @return Object an object in the format transmitted back from the external program. If
   * null is returned, it is presumed that nothing was returned from the external program
   */
  protected Object receiveResponse(Object inContext) throws SupplierException{
      DataPortal portal = getDataPortal();
      if(portal == null){
          // With no portal the context is echoed back. acquireInformation passes the transformed
          // request here, so that request becomes the response.
          return inContext;
      }

      try{
        return portal.getData(inContext);
      } catch (BackBeatException ex)
      {
        throw new SupplierException("Supplier:receiveResponse"
                                  + ":IOException:" + ex.getMessage(),ex);
      }
  }


  /**
   * This method transforms the information sent back from the external process
   * from its format when externally received to a internal suitable for
   * use by downstream processes.
   *
   * @param externalForm Object the information in a form externally sent to this
   * JVM from some external source
   * @throws SupplierException thrown when problems are encountered during processing
   * @return Object an object in the format transmitted back from the external program. If
   * null is returned, it is presumed that nothing was returned from the external program
   */
  protected Object transformResponse(Object externalForm) throws
      SupplierException {
      Transformer xform = getInboundTransformer();
      if(xform == null){
          return externalForm;
      }
      try{
          return xform.transform(externalForm);
      } catch (TransformerException ex){
          throw new SupplierException("Supplier:transformResponse"
                                    + ":TransformerException:" + ex.getMessage(),ex);
      }
  }


 /**
  * This method forwards the information sent back from the external process
  * on to the next downstream process if applicable
  *
  * @param internalForm  Object the information in a form suitable for passing onward
  * @throws SupplierException thrown when problems are encountered during processing
  * @return Object whatever the forward conduit returns, or the parameter itself if nothing
  * was forwarded.  Use this as the object to return to the client.
  */
  protected Object forwardResponse(Object internalForm) throws
      SupplierException {
    ForwardConduit conduit = getForwardConduit();
    if(conduit == null) return internalForm;
    
    // if the return type is void, then don't try to forward it.
    if ((internalForm == null) || (internalForm instanceof Void)){
      return internalForm;
    }

    try {
      return conduit.forwardData(internalForm);

    }
    catch(BackBeatException backbeatEx) {
        backbeatEx.printStackTrace();
      throw new SupplierException("Supplier:forwardResponse"
                                  + ":IOException:"+ backbeatEx.getMessage(), backbeatEx);
    }

  }

  /**
   * Pipeline order: retrieve, transform outward, forward, optionally receive, transform inward,
   * validate, forward onward. Each step's output feeds the next, and any step can be a
   * pass-through.
   */
  public Object acquireInformation(Object inRequestID) throws SupplierException {
      // get the request
      Object originalRequest = retrieveRequest(inRequestID);
      // transform the request to a format the data portal understands
      Object externalRequestForm = transformRequest(originalRequest);
      // submit the request to the external source
      Object externalResponseForm = forwardRequest(externalRequestForm);
      // if the response returned from the data portal is null,
      // then see if the data portal object itself has any data
      if(externalResponseForm == null){
        // Only reached when forwardRequest gave null; the portal is asked again with the request
        // in its own format.
        externalResponseForm = receiveResponse(externalRequestForm);
      }

      /*
       * transform the returning information into a form this impl can
       * better understand
       */
      Object internalResponseForm = transformResponse(externalResponseForm);

      /*
       * validate the result
       */
      try{
          // The validator's return value is not passed on. Only its ValidationException affects
          // the outcome, and forwardResponse receives internalResponseForm.
          validate(internalResponseForm);
          /*
           * forward it on if applicable and return whatever the forward conduit
           * returns
           */
          return forwardResponse(internalResponseForm);
      } catch (ValidationException ve){
          // The ValidationException becomes the message text only and is not attached as the
          // cause.
          throw new SupplierException("Supplier:acquireInformation:validation failed:"
              + ve.getMessage());
      }

  }

  /**
   * returns the (optional) entity retriever for this plug-in
   *
   * @return EntityRetriever
   */
  public EntityRetriever getRetriever() {
    return retriever;
  }

  /**
   * sets the retriever for this bean
   *
   * @param inValue EntityRetriever the rather specific object which will yank data directly from the data store
   */
  public void setRetriever(EntityRetriever inValue) {
    retriever = inValue;
  }
  /**
   * validates a returned object; returns the object unchanged if no validator is set
   * @param inObject Object
   * @throws ValidationException
   * @return Object the result of validation
   */
  public Object validate(Object inObject)throws ValidationException{
      Validator vlad = getValidator();
      if(vlad == null){
          return inObject;
      }
      // Whatever the validator returns is the result. A validator may return something other than
      // its input.
      return vlad.validate(inObject);



  }

}
