// Stand-in for the host's engine API: one prepared run of a transformation on an engine, with
// its event streams and the subscribe helpers the engine's callers use.
package org.pentaho.di.engine.api;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.pentaho.di.engine.api.events.PDIEvent;
import org.pentaho.di.engine.api.model.LogicalModelElement;
import org.pentaho.di.engine.api.reporting.LogLevel;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public interface ExecutionContext {

  <S extends LogicalModelElement, D extends Serializable> Publisher<PDIEvent<S, D>> eventStream( S source,
                                                                                                Class<D> type );

  Collection<LogicalModelElement> getReportingSources();

  CompletableFuture<ExecutionResult> execute();

  void setParameters( Map<String, Object> parameters );

  void setEnvironment( Map<String, Object> environment );

  LogLevel getLoggingLogLevel();

  void setLoggingLogLevel( LogLevel logLevel );

  Principal getActingPrincipal();

  void setActingPrincipal( Principal actingPrincipal );

  void stopTransformation();

  ExecutionContext createSubTransContext( String subTransPath );

  /**
   * Hands the data of every event of this type from this source to the consumer.
   */
  default <S extends LogicalModelElement, D extends Serializable> void subscribe( S source, Class<D> type,
                                                                                  Consumer<D> consumer ) {
    subscribe( source, type, consumer, error -> { } );
  }

  default <S extends LogicalModelElement, D extends Serializable> void subscribe( S source, Class<D> type,
                                                                                  Consumer<D> consumer,
                                                                                  Consumer<Throwable> onError ) {
    eventStream( source, type ).subscribe( new Subscriber<PDIEvent<S, D>>() {
      @Override public void onSubscribe( Subscription subscription ) {
        subscription.request( Long.MAX_VALUE );
      }

      @Override public void onNext( PDIEvent<S, D> event ) {
        consumer.accept( event.getData() );
      }

      @Override public void onError( Throwable throwable ) {
        onError.accept( throwable );
      }

      @Override public void onComplete() {
      }
    } );
  }

  /**
   * Subscribes to every reporting source of the given type; the consumer gets the source and the data.
   */
  default <S extends LogicalModelElement, D extends Serializable> void subscribeAll( Class<S> sourceType,
                                                                                     Class<D> type,
                                                                                     BiConsumer<S, D> consumer ) {
    getReportingSources().stream().filter( sourceType::isInstance ).map( sourceType::cast )
      .forEach( source -> subscribe( source, type, data -> consumer.accept( source, data ) ) );
  }
}
