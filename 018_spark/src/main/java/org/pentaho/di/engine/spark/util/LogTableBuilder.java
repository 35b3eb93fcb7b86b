package org.pentaho.di.engine.spark.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a plain-text table for the log: each column as wide as its widest cell, cells separated
 * by " | ", the first row (the header) underlined. A null cell prints as an empty one.
 */
public class LogTableBuilder {

  private static final String SEPARATOR = " | ";

  private final List<String[]> rows = new ArrayList<>();

  public LogTableBuilder addRow( String... cells ) {
    rows.add( Arrays.stream( cells ).map( cell -> cell == null ? "" : cell ).toArray( String[]::new ) );
    return this;
  }

  @Override public String toString() {
    int columns = rows.stream().mapToInt( row -> row.length ).max().orElse( 0 );
    int[] widths = new int[ columns ];
    rows.forEach( row -> {
      for ( int i = 0; i < row.length; i++ ) {
        widths[ i ] = Math.max( widths[ i ], row[ i ].length() );
      }
    } );
    StringBuilder table = new StringBuilder();
    for ( int r = 0; r < rows.size(); r++ ) {
      String[] row = rows.get( r );
      StringBuilder line = new StringBuilder();
      for ( int i = 0; i < columns; i++ ) {
        String cell = i < row.length ? row[ i ] : "";
        line.append( i == 0 ? "" : SEPARATOR ).append( String.format( "%-" + Math.max( 1, widths[ i ] ) + "s", cell ) );
      }
      table.append( line.toString().replaceAll( "\\s+$", "" ) ).append( System.lineSeparator() );
      if ( r == 0 ) {
        int total = Arrays.stream( widths ).map( w -> Math.max( 1, w ) ).sum() + SEPARATOR.length() * ( columns - 1 );
        table.append( new String( new char[ Math.max( 0, total ) ] ).replace( '\0', '-' ) ).append( System.lineSeparator() );
      }
    }
    return table.toString();
  }
}
