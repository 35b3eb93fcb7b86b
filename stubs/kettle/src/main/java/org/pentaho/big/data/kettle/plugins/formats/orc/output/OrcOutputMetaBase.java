// Stand-in for the host's ORC output plug-in settings: file, override flag, compression (NONE, SNAPPY, ZLIB
// or LZO) and fields (see BaseFormatOutputMeta), plus the ORC writer's <compress_size> (bytes of a
// compression chunk), <stripe_size> (bytes) and <rows_between_entries> (rows between row index entries).
package org.pentaho.big.data.kettle.plugins.formats.orc.output;

import java.util.function.Supplier;

import org.pentaho.big.data.kettle.plugins.formats.BaseFormatOutputMeta;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.xml.XMLHandler;
import org.w3c.dom.Node;

@Step( id = "OrcOutput", name = "ORC output", categoryDescription = "Big Data" )
public class OrcOutputMetaBase extends BaseFormatOutputMeta<OrcOutputField> {

  public enum CompressionType {
    NONE, SNAPPY, ZLIB, LZO
  }

  private int compressSize;
  private int stripeSize;
  private int rowsBetweenEntries;

  public int getCompressSize() {
    return compressSize;
  }

  public int getStripeSize() {
    return stripeSize;
  }

  public int getRowsBetweenEntries() {
    return rowsBetweenEntries;
  }

  @Override protected Supplier<OrcOutputField> fieldFactory() {
    return OrcOutputField::new;
  }

  /** ORC's own defaults where a size is not set. */
  @Override protected void loadOptions( Node stepnode ) {
    compressSize = Const.toInt( XMLHandler.getTagValue( stepnode, "compress_size" ), 262144 );
    stripeSize = Const.toInt( XMLHandler.getTagValue( stepnode, "stripe_size" ), 67108864 );
    rowsBetweenEntries = Const.toInt( XMLHandler.getTagValue( stepnode, "rows_between_entries" ), 10000 );
  }

  @Override protected String getOptionsXML() {
    return XMLHandler.addTagValue( "compress_size", compressSize )
      + XMLHandler.addTagValue( "stripe_size", stripeSize )
      + XMLHandler.addTagValue( "rows_between_entries", rowsBetweenEntries );
  }
}
