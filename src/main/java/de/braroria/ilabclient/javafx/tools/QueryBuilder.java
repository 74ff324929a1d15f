/*
 * Builds and runs single-table INSERT, UPDATE, DELETE and SELECT statements on a given JDBC
 * connection through a fluent API. The setzeFeldAufWert and sucheFeldMitWert overloads turn each
 * Java value into a Feldwert through the von* factories and store it under its field name in
 * insertion order. An execute method fixes the query type, and erstelleQueryMitParametern renders
 * the SQL while collecting Bindung objects in placeholder order. bindeParameter then numbers those
 * bindings from 1 onto the PreparedStatement. Field maps, sort list, limit and offset stay on the
 * instance between executions, so a later call reuses everything set before.
 */
package de.braroria.ilabclient.javafx.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class QueryBuilder
{
	private static final Logger LOG = LogManager.getLogger();

	// Type der Query
	private enum QueryTyp
	{
		INSERT,
		UPDATE,
		DELETE,
		SELECT
	}

	// Klasse für Spezialbehandlung von Rohwerten
	public static class WertRoh
	{
		/**
		 * SQL text that vonWertRoh turns into RoherSqlWert, so it is written verbatim into the
		 * statement instead of being bound; a null text becomes NULL.
		 */
		private String wert;

		public WertRoh( String wert )
		{
			this.wert = wert;
		}

		private String getWert()
		{
			return wert;
		}
	}

	public static class LikeSuchausdruck
	{
		/**
		 * Pattern that is bound as a string after LIKE, so wildcard characters inside it are
		 * interpreted by the database; it can only be rendered as a search condition.
		 */
		private String wert;

		public LikeSuchausdruck( String wert )
		{
			this.wert = wert;
		}

		private String getWert()
		{
			return wert;
		}
	}

	/** Ein an den Query gebundener Parameter (typisiert, NULL-fähig über eigene Fabrikmethoden). */
	private static final class Bindung<T>
	{
		private final T wert;
		/**
		 * Setter matching the value's Java type, chosen once by the factory, so binding needs no
		 * type check at execution time.
		 */
		private final BindungSetter<T> setter;

		Bindung( T wert, BindungSetter<T> setter )
		{
			this.wert = wert;
			this.setter = setter;
		}

		void binde(PreparedStatement ps, int index) throws SQLException
		{
			setter.setze( ps, index, wert );
		}

		@Override
		public String toString()
		{
			// Debug-Ausgabe: Wert ohne Klammerung
			return String.valueOf( wert );
		}
	}

	@FunctionalInterface
	private interface BindungSetter<T>
	{
		void setze(PreparedStatement ps, int index, T wert) throws SQLException;
	}

	/** Wert eines Feldes - rendert sich selbst als Platzhalter samt Bindung bzw. als rohen SQL-Ausdruck. */
	private interface Feldwert
	{
		/**
		 * Appends the value as it appears after '=' in SET or inside VALUES; any binding must be
		 * added in the same order as its '?' so that index numbering stays aligned.
		 */
		void haengeZuweisungswertAn(StringBuilder sb, List<Bindung<?>> bindungen);
		/**
		 * Appends a complete condition for the field, for example A=?, A LIKE ? or A IS NULL.
		 */
		void haengeSuchausdruckAn(StringBuilder sb, List<Bindung<?>> bindungen, String feld);
	}

	/** Gebundener Wert, wird als '?' gerendert, Wert wandert in die Bindungen. */
	private static final class GebundenerWert implements Feldwert
	{
		private final Bindung<?> bindung;

		GebundenerWert( Bindung<?> bindung )
		{
			this.bindung = bindung;
		}

		@Override
		public void haengeZuweisungswertAn( StringBuilder sb, List<Bindung<?>> bindungen )
		{
			sb.append( '?' );
			bindungen.add( bindung );
		}

		@Override
		public void haengeSuchausdruckAn( StringBuilder sb, List<Bindung<?>> bindungen, String feld )
		{
			// Suchausdruck immer mit '='
			sb.append( feld ).append( "=?" );
			bindungen.add( bindung );
		}
	}

	/** Roher SQL-Ausdruck, wird direkt inlined statt als Platzhalter gebunden. */
	private static final class RoherSqlWert implements Feldwert
	{
		private final String sql;

		RoherSqlWert( String sql )
		{
			this.sql = sql;
		}

		@Override
		public void haengeZuweisungswertAn( StringBuilder sb, List<Bindung<?>> bindungen )
		{
			// Nothing is bound here, so the binding list is unchanged and the indices of later
			// placeholders stay correct.
			sb.append( sql );
		}

		@Override
		public void haengeSuchausdruckAn( StringBuilder sb, List<Bindung<?>> bindungen, String feld )
		{
			sb.append( feld ).append( '=' ).append( sql );
		}
	}

	/** Like-Ausdruck, nur als Suchwert erlaubt (als Zuweisungswert unzulässig). */
	private static final class LikeWert implements Feldwert
	{
		private final String wert;

		LikeWert( String wert )
		{
			this.wert = wert;
		}

		@Override
		public void haengeZuweisungswertAn( StringBuilder sb, List<Bindung<?>> bindungen )
		{
			// Reached when a LikeSuchausdruck was passed to setzeFeldAufWert; the exception is
			// thrown while the SQL is built, outside the try in fuehreQueryAus, so it reaches the
			// caller instead of producing false.
			throw new IllegalStateException( "LikeSuchausdruck ist als Zuweisungswert nicht zulässig" );
		}

		@Override
		public void haengeSuchausdruckAn( StringBuilder sb, List<Bindung<?>> bindungen, String feld )
		{
			sb.append( feld ).append( " LIKE ?" );
			bindungen.add( new Bindung<>( wert, PreparedStatement::setString ) );
		}
	}

	/** NULL-Wert, wird als "NULL" eingesetzt - es wird gar nicht gebunden. */
	private static final class NullWert implements Feldwert
	{
		/**
		 * Stateless, so one shared instance serves every null value.
		 */
		static final NullWert INSTANZ = new NullWert();

		@Override
		public void haengeZuweisungswertAn( StringBuilder sb, List<Bindung<?>> bindungen )
		{
			sb.append( "NULL" );
		}

		@Override
		public void haengeSuchausdruckAn( StringBuilder sb, List<Bindung<?>> bindungen, String feld )
		{
			// IS NULL statt "= NULL", da "=" gegen NULL immer UNKNOWN und damit falsch liefert.
			sb.append( feld ).append( " IS NULL" );
		}
	}

	// Fabrikmethoden: erzeugen einen typisierten Feldwert aus dem roh gelieferten Java-Wert.
	private static Feldwert vonString( String wert )
	{
		// Each factory maps a null Java value to NullWert, so no setter ever receives null; a
		// non-null value gets the JDBC setter for its type.
		return wert == null ? NullWert.INSTANZ : new GebundenerWert( new Bindung<>( wert, PreparedStatement::setString ) );
	}

	private static Feldwert vonInteger( Integer wert )
	{
		return wert == null ? NullWert.INSTANZ : new GebundenerWert( new Bindung<>( wert, PreparedStatement::setInt ) );
	}

	private static Feldwert vonLong( Long wert )
	{
		return wert == null ? NullWert.INSTANZ : new GebundenerWert( new Bindung<>( wert, PreparedStatement::setLong ) );
	}

	private static Feldwert vonDouble( Double wert )
	{
		return wert == null ? NullWert.INSTANZ : new GebundenerWert( new Bindung<>( wert, PreparedStatement::setDouble ) );
	}

	private static Feldwert vonBoolean( Boolean wert )
	{
		return wert == null ? NullWert.INSTANZ : new GebundenerWert( new Bindung<>( wert, PreparedStatement::setBoolean ) );
	}

	private static Feldwert vonDate( Date wert )
	{
		// The Date is bound as a Timestamp built from its millisecond value, so the time of day is
		// kept.
		return wert == null ? NullWert.INSTANZ
			: new GebundenerWert( new Bindung<>( wert,
				(ps, index, datum) -> ps.setTimestamp( index, new Timestamp( datum.getTime() ) ) ) );
	}

	private static Feldwert vonWertRoh( WertRoh wert )
	{
		// A null wrapper and a wrapper holding null text both become NULL.
		return wert == null || wert.getWert() == null ? NullWert.INSTANZ : new RoherSqlWert( wert.getWert() );
	}

	private static Feldwert vonLikeSuchausdruck( LikeSuchausdruck wert )
	{
		return wert == null || wert.getWert() == null ? NullWert.INSTANZ : new LikeWert( wert.getWert() );
	}

	/** Ergebnis von {@link #erstelleQueryMitParametern()}: SQL mit Platzhaltern plus Bindungen. */
	private static final class QueryMitParametern
	{
		private final String sql;
		private final List<Bindung<?>> bindungen;

		QueryMitParametern( String sql, List<Bindung<?>> bindungen )
		{
			this.sql = sql;
			this.bindungen = bindungen;
		}
	}

	// Verbindung, die verwendet werden soll
	private final Connection connection;

	// Anzufügender Typ
	private QueryTyp typ;

	// Tabelle, welche benutzt werden soll
	private String tabellenname;

	// Mapping Feldname -> Typisierter Zuweisungswert. Bei Update FIELD1=?
	private final Map<String, Feldwert> setzeFeldWertMap = new LinkedHashMap<>();

	// Mapping Feldname -> Typisierter Suchwert. Bei Update WHERE FIELD2=? AND FIELD3=?
	private final Map<String, Feldwert> sucheFeldWertMap = new LinkedHashMap<>();

	// Mapping Sortierspalte -> Sortierrichtung (ASC, DESC)
	private final List<Map.Entry<String, String>> sortierenSpalteTyp = new ArrayList<>();

	// SQL-Statement begrenzen auf maximal
	private Integer limit = null;

	// SQL-Statement versetzen um
	private Integer offset = null;

	private QueryBuilder(Connection c)
	{
		this.connection = c;
	}

	public static QueryBuilder erstelleQuery(Connection c)
	{
		return new QueryBuilder(c);
	}

	/**
	 * The name is concatenated into the SQL unquoted.
	 */
	public QueryBuilder mitTabelle(String tabellenname)
	{
		this.tabellenname = tabellenname;
		return this;
	}

	/**
	 * Sort entries keep their call order, so the first one added is the primary sort key; adding
	 * the same column twice keeps both entries.
	 */
	public QueryBuilder sortiereAufsteigend(String spalte)
	{
		sortierenSpalteTyp.add( new AbstractMap.SimpleEntry<>( spalte, "ASC" ) );
		return this;
	}

	public QueryBuilder sortiereAbsteigend(String spalte)
	{
		sortierenSpalteTyp.add( new AbstractMap.SimpleEntry<>( spalte, "DESC" ) );
		return this;
	}

	/**
	 * Limit and offset are only rendered for SELECT; other query types ignore them.
	 */
	public QueryBuilder setzeLimit(int limit)
	{
		this.limit = limit;
		return this;
	}

	public QueryBuilder setzeOffset(int offset)
	{
		this.offset = offset;
		return this;
	}

	public QueryBuilder setzeFeldAufWert(String feld, String wert)
	{
		// Setting a field twice replaces its value but keeps the position of the first put,
		// because LinkedHashMap keeps insertion order when a key is re-inserted.
		setzeFeldWertMap.put( feld, vonString( wert ) );
		return this;
	}

	public QueryBuilder setzeFeldAufWert(String feld, Integer wert)
	{
		setzeFeldWertMap.put( feld, vonInteger( wert ) );
		return this;
	}

	public QueryBuilder setzeFeldAufWert(String feld, Long wert)
	{
		setzeFeldWertMap.put( feld, vonLong( wert ) );
		return this;
	}

	public QueryBuilder setzeFeldAufWert(String feld, Double wert)
	{
		setzeFeldWertMap.put( feld, vonDouble( wert ) );
		return this;
	}

	public QueryBuilder setzeFeldAufWert(String feld, Boolean wert)
	{
		setzeFeldWertMap.put( feld, vonBoolean( wert ) );
		return this;
	}

	public QueryBuilder setzeFeldAufWert(String feld, Date wert)
	{
		setzeFeldWertMap.put( feld, vonDate( wert ) );
		return this;
	}

	public QueryBuilder setzeFeldAufWert(String feld, WertRoh wert)
	{
		setzeFeldWertMap.put( feld, vonWertRoh( wert ) );
		return this;
	}

	public QueryBuilder setzeFeldAufWert(String feld, LikeSuchausdruck wert)
	{
		setzeFeldWertMap.put( feld, vonLikeSuchausdruck( wert ) );
		return this;
	}

	public QueryBuilder sucheFeldMitWert(String feld, String wert)
	{
		// All search conditions are joined with AND; a null value produces an IS NULL condition
		// instead of a binding.
		sucheFeldWertMap.put( feld, vonString( wert ) );
		return this;
	}

	public QueryBuilder sucheFeldMitWert(String feld, Integer wert)
	{
		sucheFeldWertMap.put( feld, vonInteger( wert ) );
		return this;
	}

	public QueryBuilder sucheFeldMitWert(String feld, Long wert)
	{
		sucheFeldWertMap.put( feld, vonLong( wert ) );
		return this;
	}

	public QueryBuilder sucheFeldMitWert(String feld, Double wert)
	{
		sucheFeldWertMap.put( feld, vonDouble( wert ) );
		return this;
	}

	public QueryBuilder sucheFeldMitWert(String feld, Boolean wert)
	{
		sucheFeldWertMap.put( feld, vonBoolean( wert ) );
		return this;
	}

	public QueryBuilder sucheFeldMitWert(String feld, Date wert)
	{
		sucheFeldWertMap.put( feld, vonDate( wert ) );
		return this;
	}

	public QueryBuilder sucheFeldMitWert(String feld, WertRoh wert)
	{
		sucheFeldWertMap.put( feld, vonWertRoh( wert ) );
		return this;
	}

	public QueryBuilder sucheFeldMitWert(String feld, LikeSuchausdruck wert)
	{
		sucheFeldWertMap.put( feld, vonLikeSuchausdruck( wert ) );
		return this;
	}

	public boolean fuehreInsertQueryAus()
	{
		return fuehreQueryAus( QueryTyp.INSERT );
	}

	public boolean fuehreUpdateQueryAus()
	{
		return fuehreQueryAus( QueryTyp.UPDATE );
	}

	public boolean fuehreDeleteQueryAus()
	{
		return fuehreQueryAus( QueryTyp.DELETE );
	}

	private boolean fuehreQueryAus(QueryTyp type)
	{
		// The type must be set before building, because erstelleQueryMitParametern switches on
		// this field.
		this.typ = type;
		QueryMitParametern query = erstelleQueryMitParametern();

		try( PreparedStatement ps = connection.prepareStatement( query.sql ) )
		{
			bindeParameter( ps, query.bindungen );
			// The affected row count is not inspected, so an UPDATE or DELETE that matches no row
			// still returns true.
			ps.executeUpdate();
			return true;
		}
		catch( SQLException e )
		{
			// SQL errors are logged and reported as false; runtime exceptions are not caught and
			// propagate.
			LOG.error( e );
		}
		return false;
	}

	/**
	 * Führt den Select Query aus
	 *
	 * @return das ResultSet; bei Fehlern wird eine SQLException geworfen
	 */
	public ResultSet fuehreSelectQueryAus() throws SQLException
	{
		this.typ = QueryTyp.SELECT;
		QueryMitParametern query = erstelleQueryMitParametern();

		// The statement is not closed here, because closing it would invalidate the returned
		// ResultSet. It closes itself once that ResultSet is closed, and is closed here only
		// when binding or executing fails.
		PreparedStatement ps = connection.prepareStatement( query.sql );
		try
		{
			bindeParameter( ps, query.bindungen );
			// Makes the statement close when the returned ResultSet is closed, so the caller only
			// has to close the ResultSet.
			ps.closeOnCompletion();
			return ps.executeQuery();
		}
		catch( SQLException | RuntimeException e )
		{
			ps.close();
			throw e;
		}
	}

	private void bindeParameter(PreparedStatement ps, List<Bindung<?>> bindungen) throws SQLException
	{
		// JDBC parameter indices start at 1; i is incremented before use, so the first binding
		// gets 1 and the n-th binding fills the n-th '?'.
		int i = 0;
		for( Bindung<?> bindung : bindungen )
		{
			i++;
			bindung.binde( ps, i );
		}
	}

	private QueryMitParametern erstelleQueryMitParametern()
	{
		StringBuilder queryBuilder = new StringBuilder();
		List<Bindung<?>> bindungen = new ArrayList<>();

		switch( typ )
		{
			case INSERT:
				queryBuilder.append( "INSERT INTO " );
				break;
			case UPDATE:
				queryBuilder.append( "UPDATE " );
				break;
			case DELETE:
				queryBuilder.append( "DELETE FROM " );
				break;
			case SELECT:
				queryBuilder.append( "SELECT * FROM " );
				break;
		}

		// The trailing space separates the next clause; the final trim removes it when nothing
		// follows, so DELETE without conditions on table T yields DELETE FROM T.
		queryBuilder.append( tabellenname ).append( ' ' );

		boolean erstesFeld = true;
		if( QueryTyp.INSERT == typ )
		{
			queryBuilder.append( '(' );
			// Column names go into queryBuilder and values into sbWerte in one pass, so the n-th
			// column matches the n-th value; for example A=5 and B=null yield INSERT INTO T (A,B)
			// VALUES (?,NULL) with the single binding 5.
			StringBuilder sbWerte = new StringBuilder();

			for( Map.Entry<String, Feldwert> entry : setzeFeldWertMap.entrySet() )
			{
				String feld = entry.getKey();
				Feldwert wert = entry.getValue();

				if( !erstesFeld )
				{
					queryBuilder.append( ',' );
				}
				else
				{
					erstesFeld = false;
				}
				queryBuilder.append( feld );
				// erstesFeld has already been cleared in this iteration, so the value list needs
				// its own check for whether a separator is due.
				if( sbWerte.length() > 0 )
				{
					sbWerte.append( ',' );
				}
				wert.haengeZuweisungswertAn( sbWerte, bindungen );
			}
			queryBuilder.append( ") VALUES (" ).append( sbWerte.toString() ).append( ')' );
		}
		else if( QueryTyp.UPDATE == typ )
		{
			// Example: setting A to 5 and searching B=null and C="x" yields UPDATE T SET A=? WHERE
			// B IS NULL AND C=? with bindings [5, x] at indices 1 and 2.
			queryBuilder.append( "SET " );

			for( Map.Entry<String, Feldwert> entry : setzeFeldWertMap.entrySet() )
			{
				String feld = entry.getKey();
				Feldwert wert = entry.getValue();

				if( !erstesFeld )
				{
					queryBuilder.append( ',' );
				}
				else
				{
					erstesFeld = false;
				}
				queryBuilder.append( feld ).append( '=' );
				wert.haengeZuweisungswertAn( queryBuilder, bindungen );
			}

			queryBuilder.append( " WHERE " );
			// Reset because the SET loop cleared the flag, and the first condition must not be
			// preceded by AND.
			erstesFeld = true;
			for( Map.Entry<String, Feldwert> entry : sucheFeldWertMap.entrySet() )
			{
				String feld = entry.getKey();
				Feldwert wert = entry.getValue();

				if( !erstesFeld )
				{
					queryBuilder.append( " AND " );
				}
				else
				{
					erstesFeld = false;
				}
				wert.haengeSuchausdruckAn( queryBuilder, bindungen, feld );
			}
		}
		else if( QueryTyp.DELETE == typ )
		{
			// Without search conditions no WHERE clause is written at all.
			if( !sucheFeldWertMap.isEmpty() )
			{
				queryBuilder.append( "WHERE " );

				for( Map.Entry<String, Feldwert> entry : sucheFeldWertMap.entrySet() )
				{
					String feld = entry.getKey();
					Feldwert wert = entry.getValue();

					if( !erstesFeld )
					{
						queryBuilder.append( " AND " );
					}
					else
					{
						erstesFeld = false;
					}
					wert.haengeSuchausdruckAn( queryBuilder, bindungen, feld );
				}
			}
		}
		else if( QueryTyp.SELECT == typ )
		{
			// WHERE is written together with the first condition, so a SELECT without conditions
			// has no WHERE clause.
			for( Map.Entry<String, Feldwert> entry : sucheFeldWertMap.entrySet() )
			{
				String feld = entry.getKey();
				Feldwert wert = entry.getValue();

				if( !erstesFeld )
				{
					queryBuilder.append( " AND " );
				}
				else
				{
					queryBuilder.append( "WHERE " );
					erstesFeld = false;
				}
				wert.haengeSuchausdruckAn( queryBuilder, bindungen, feld );
			}

			// Reset so that the first sort column gets ORDER BY and later ones get a comma.
			erstesFeld = true;
			for( Map.Entry<String, String> entry : sortierenSpalteTyp )
			{
				String spalte = entry.getKey();
				String sortiertyp = entry.getValue();

				if( !erstesFeld )
				{
					queryBuilder.append( ", " );
				}
				else
				{
					queryBuilder.append( " ORDER BY " );
					erstesFeld = false;
				}
				queryBuilder.append( spalte ).append( ' ' ).append( sortiertyp );
			}

			// OFFSET has to come before FETCH NEXT; with offset 20 and limit 10, rows 21 to 30 of
			// the sorted result are returned.
			if( offset != null )
			{
				queryBuilder.append( " OFFSET " ).append( offset ).append( " ROWS" );
			}
			if( limit != null )
			{
				queryBuilder.append( " FETCH NEXT " ).append( limit ).append( " ROWS ONLY" );
			}
		}

		String sql = queryBuilder.toString().trim();

		// The query is only logged when both feature checks pass.
		if( Features.isDevelop() && Features.isDebug() )
		{
			// Line breaks are replaced so that each query is logged on a single line.
			String query = sql.replaceAll( "\r?\n", " " );
			// Lange Queries: Query und Parameter getrennt loggen.
			if( query.length() > 100 )
			{
				LOG.info( "Query: {}", query );
				if( bindungen.size() > 0 )
				{
					// The list prints through Bindung.toString, for example [5, x] for the two
					// bindings in the UPDATE example.
					LOG.info( "Parameter: {}", bindungen );
				}
			}
			else
			{
				LOG.info( "Query: {} - Parameter: {}", query, bindungen );
			}
		}

		return new QueryMitParametern( sql, bindungen );
	}
}
