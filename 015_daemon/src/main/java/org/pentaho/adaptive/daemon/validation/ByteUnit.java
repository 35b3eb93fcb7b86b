/*
 * Binary byte units, each storing its size in bytes, converted between one another in long
 * arithmetic.
 */
package org.pentaho.adaptive.daemon.validation;

import org.pentaho.adaptive.daemon.config.MessageLoader;

public enum ByteUnit {

  BYTE(1L),
  KiB(1024L),
  /**
   * Math.pow on doubles is exact for these powers of 1024, so the casts lose nothing.
   */
  MiB((long) Math.pow(1024.0, 2.0)),
  GiB((long) Math.pow(1024.0, 3.0)),
  TiB((long) Math.pow(1024.0, 4.0)),
  PiB((long) Math.pow(1024.0, 5.0));

	private MessageLoader MESSAGES_LOADER = new MessageLoader( ByteUnit.class );
	private static final String MSG_CONVERSION_EXCEEDS_LONG = "ByteUnit.Conversion_Exceeds_LongMaxValue";
	
  private final long multiplier;

  ByteUnit(long multiplier) {
    this.multiplier = multiplier;
  }

  /**
   * Converts d counted in unit u into this unit by delegating to u.convertTo.
   */
  public long convertFrom(long d, ByteUnit u) {
    return u.convertTo(d, this);
  }

  /**
   * Converts d counted in this unit into u. Going from larger to smaller multiplies by the ratio,
   * for example 2 GiB to MiB gives 2048, and throws IllegalArgumentException if the product would
   * pass Long.MAX_VALUE. Going from smaller to larger divides and truncates, so 1536 KiB to MiB
   * gives 1.
   */
  public long convertTo(long d, ByteUnit u) {
    if (multiplier > u.multiplier) {
      long ratio = multiplier / u.multiplier;
      if ( ( Long.MAX_VALUE / ratio ) < d ) {
        throw new IllegalArgumentException(MESSAGES_LOADER.get( MSG_CONVERSION_EXCEEDS_LONG, d, this.name() ) );
      }
      return d * ratio;
    } else {
      return d / (u.multiplier / multiplier);
    }
  }

}
