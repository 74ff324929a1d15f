/*
 * Orders test identifiers for the cumulative view using a rank map that the customization
 * supplies. The map is keyed by lower-cased identifier. The holder class builds the single
 * instance, and so loads the map, only on the first getInstance call. Identifiers with a rank come
 * first, in rank order, followed by unranked ones in input order.
 */
package de.braroria.ilabclient.javafx.datenstrukturen.kumulativansicht;

import de.braroria.ilabclient.javafx.customization.CustomizationHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KumulativansichtSortierung {

	public static class TestIdentReihenfolge {
		
		private String testIdent;
		
		private int reihenfolge;
				
		public TestIdentReihenfolge(String testIdent, int reihenfolge) {
							
			this.testIdent = testIdent;
			
			this.reihenfolge = reihenfolge;
		}
	}
	
	/**
	 * The map is loaded once per instance, and lookups lower-case the identifier, so any
	 * mixed-case key in the map can never match.
	 */
	private Map<String, TestIdentReihenfolge> testidentLcReihenfolge = 
			CustomizationHelper.getCustomization().ladeTestidentLcReihenfolge();
	
	private static final class LoadInstance {
		
		private static final KumulativansichtSortierung INSTANCE = new KumulativansichtSortierung();
	}
	
	public static KumulativansichtSortierung getInstance() {
		
		return LoadInstance.INSTANCE;
	}
	
	public List<String> sortiereTestIdents(final List<String> testIdents) {
		
		final List<String> testIdentsSortiert = new ArrayList<>();
		
		if (testidentLcReihenfolge.isEmpty()) {
		
			// With no customization, the result is a new list holding the input in its original
			// order.
			testIdentsSortiert.addAll(testIdents);
		
		} else {
		
			final List<TestIdentReihenfolge> testIdentsGefunden = new ArrayList<>();
			
			final List<String> testIdentsNichtGefunden = new ArrayList<>();
		
			for (final String testIdent : testIdents) {
				
				// Lower-casing with Locale.ROOT makes matching case-insensitive, independent of
				// the default locale.
				final TestIdentReihenfolge trLvz = testidentLcReihenfolge.get(testIdent.toLowerCase(Locale.ROOT));

				if (null == trLvz) {
					
					testIdentsNichtGefunden.add(testIdent);
					
				} else {

					// The entry stores the caller's spelling of the identifier, not the map's.
					final TestIdentReihenfolge trLdt = new TestIdentReihenfolge(testIdent, trLvz.reihenfolge);
					
					testIdentsGefunden.add(trLdt);
				}
			}
						
			// List.sort is stable, so equal ranks keep their input order. For example, with ranks
			// a=1 and b=2, the input [B, x, A] becomes [A, B, x].
			testIdentsGefunden.sort(Comparator.comparingInt(tr -> tr.reihenfolge));
			
			testIdentsGefunden.forEach(tr -> testIdentsSortiert.add(tr.testIdent));
			
			testIdentsSortiert.addAll(testIdentsNichtGefunden);
		}
		
		return testIdentsSortiert;
	}
}
