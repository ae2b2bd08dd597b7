/*
 * Supplies the Ruby call types that recognise Cucumber step definitions. registerCallTypes walks a
 * fixed table of keyword strings and registers one RubyCucumberCallType per entry, keyed by that
 * command name. Every call type created here indexes under the STEP constant declared in this
 * class, and RubyCucumberCallIndex.findAll queries the same constant, so registration, indexing
 * and lookup all hang on it. The table holds single words, multi-word phrases containing spaces or
 * apostrophes, and symbols such as "*" and "7", so entries are not limited to Ruby identifier
 * syntax.
 */
package org.jetbrains.plugins.ruby.cucumber.ruby;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyCallTypeProvider;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyCallTypeRegistry;

/**
 * The provider keeps no state of its own and acts only through registerCallTypes. Calls reach the
 * step index only through call types created here, so a command name absent from the table is
 * never recorded as a step, however it is written in Ruby.
 */
public class RubyCucumberCallTypeProvider implements RubyCallTypeProvider {

  @NonNls static final String STEP = "step";

  // Gherkin step keywords in all supported languages
  private static final String[] STEP_DEFINITION_CALLS = {
    "\u0414\u0430\u0434\u0435\u043d\u043e", "At\u00e8s",
    "\u0406", "Kuid", "\u0639\u0646\u062f\u0645\u0627", "\u05d0\u05d6", "Siis", "\uadf8\ub9ac\uace0",
    "I CAN HAZ", "Dengan", "\u0c15\u0c3e\u0c28\u0c3f", "Gegeben seien", "\u0422\u043e\u0434\u0456", "\u0410",
    "\u5047\u5982", "\u3082\u3057", "\u90a3\u4e48", "Atunci", "m\u00e4",
    "\u0414\u043e\u043f\u0443\u0441\u0442\u0438\u043c", "\u0418", "Then", "\u0628\u0641\u0631\u0636",
    "\u0647\u0646\u06af\u0627\u0645\u06cc", "\u0394\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03bf\u03c5",
    "\uc870\uac74", "Kui", "Bi\u1ebft", "Diberi", "Youse know when youse got", "Avast!", "Kun",
    "\u0422\u043e\u0433\u0434\u0430", "*", "\u0cae\u0ca4\u0ccd\u0ca4\u0cc1", "Tetapi",
    "\u041a\u043e\u043b\u0438", "an", "\u305f\u3060\u3057", "AN", "Maka", "Dadas", "Sed",
    "\u0c2e\u0c30\u0c3f\u0c2f\u0c41", "7", "Entao", "\u5047\u5b9a", "wann", "Dati fiind",
    "\u0915\u093f\u0928\u094d\u0924\u0941", "A", "Ac", "Ond", "E", "\u0648", "Potom", "Zatati", "I",
    "\u306a\u3089\u3070", "Ak", "Tha", "Etant donn\u00e9e", "An", "\u0422\u0430", "Y'know",
    "Etant donn\u00e9es", "\u038c\u03c4\u03b1\u03bd", "Kada", "Buh", "\u5e76\u4e14", "\u00deegar", "Y",
    "\u0422\u043e", "\u5047\u8bbe", "\u0412\u0430", "\ud558\uc9c0\ub9cc", "Etant donn\u00e9s", "Dados", "But",
    "BUT", "a", "Zak\u0142adaj\u0105c", "Niin", "\u04d8\u0433\u04d9\u0440", "Zadato", "\u092f\u0926\u093f",
    "\u0622\u0646\u06af\u0627\u0647", "\u90a3\u9ebc", "Zadate", "Bet", "Then y'all", "Se", "Tha the", "Si",
    "Pak", "\u0645\u062a\u0649", "\u0e01\u0e33\u0e2b\u0e19\u0e14\u0e43\u0e2b\u0e49",
    "\u091a\u0942\u0902\u0915\u093f", "Soit", "\u0a24\u0a26", "Diyelim ki", "\u05d0\u05d6\u05d9", "Thurh",
    "\u0924\u092c", "Cho", "Pryd", "Khi", "\u0915\u0926\u093e", "Je\u015bli", "Onda",
    "\u0410\u0433\u0430\u0440", "\u0e41\u0e25\u0e30", "\u04d8\u043c\u043c\u0430", "\u0905\u0917\u0930",
    "\u0914\u0930", "Wtedy", "\u0a1c\u0a26\u0a4b\u0a02", "De", "Given y'all", "\uadf8\ub7ec\uba74", "Yeah nah",
    "\u4e26\u4e14", "\u0e40\u0e21\u0e37\u0e48\u0e2d", "Do", "Cand", "But y'all", "\u04ba\u04d9\u043c",
    "\u03a4\u03cc\u03c4\u03b5", "\u041d\u04d9\u0442\u0438\u0497\u04d9\u0434\u04d9", "Aber", "Allora",
    "\u0ca8\u0cbf\u0cd5\u0ca1\u0cbf\u0ca6", "\u0391\u03bb\u03bb\u03ac", "\u3057\u304b\u3057", "Un", "Ef",
    "Maar", "Akkor", "\u0415\u0441\u043b\u0438", "Donada", "Ketika", "Entonces", "En", "Eeldades",
    "\u0e14\u0e31\u0e07\u0e19\u0e31\u0e49\u0e19", "Und", "\u00c9s", "\u015ei", "\u5047\u8a2d",
    "\u041f\u0440\u0438\u043f\u0443\u0441\u0442\u0438\u043c\u043e, \u0449\u043e", "Stel", "Et", "Ve",
    "\u041b\u0435\u043a\u0438\u043d", "dann", "C\u00e2nd", "Ke\u010f", "\u0414\u0430\u043d\u043e", "Th\u00ec",
    "N\u00e4r", "\u041a \u0442\u043e\u043c\u0443 \u0436\u0435", "\u0924\u0926\u093e", "Lorsqu'",
    "\u0e41\u0e15\u0e48", "\ub2e8", "\u041f\u0440\u0438\u043f\u0443\u0441\u0442\u0438\u043c\u043e",
    "\u00c9tant donn\u00e9", "S\u00e5", "Let go and haul", "Och", "\u05d5\u05d2\u05dd", "N\u00e5r",
    "Donita\u0135o", "\u00d0urh", "\u04d8\u0439\u0442\u0438\u043a", "\u0924\u0925\u093e", "\u0627\u0645\u0627",
    "Aleshores", "\u05d1\u05d4\u05d9\u05e0\u05ea\u05df", "And y'all", "Alors", "Je\u017celi", "Anrhegedig a",
    "\u0412\u04d9", "Wenn", "Gegeben sei", "Aye", "When y'all", "\u0c86\u0ca6\u0cb0\u0cc6", "Da\u0163i fiind",
    "\u0ca8\u0c82\u0ca4\u0cb0", "Ha", "\u0411\u0438\u0440\u043e\u043a", "Gdy", "Amennyiben",
    "\u0a1c\u0a3f\u0a35\u0a47\u0a02 \u0a15\u0a3f", "Pokud", "Lorsque", "Gitt", "\ub9cc\uc57d", "\ub9cc\uc77c",
    "\u524d\u63d0", "Fakat", "Kiedy", "Wun", "Pero", "It's just unbelievable",
    "\u041a\u043e\u0433\u0430\u0442\u043e", "Dann", "Mas", "Duota", "WEN", "\u00dea \u00fee", "\u00dea",
    "\u092a\u0930", "\u0410\u043c\u043c\u043e", "Given", "\u0a2a\u0a30", "Ir", "V\u00e0", "awer",
    "\u0627\u0630\u0627\u064b", "\u0a05\u0a24\u0a47", "O zaman", "\u039a\u03b1\u03b9", "\u0218i",
    "\u00c9tant donn\u00e9es", "\u0cb8\u0ccd\u0ca5\u0cbf\u0ca4\u0cbf\u0caf\u0ca8\u0ccd\u0ca8\u0cc1", "\u5f53",
    "\uba3c\uc800", "Ja", "Givun", "Quan", "Youse know like when", "Oraz", "But at the end of the day I reckon",
    "A z\u00e1rove\u0148", "\u0422\u0430\u043a\u0436\u0435", "\u540c\u65f6", "Tapi", "\u0410\u043b\u0438",
    "Donat", "\u0410\u043b\u0435", "\u0a1c\u0a47\u0a15\u0a30", "Etant donn\u00e9", "Quando", "Mutta",
    "A tak\u00e9", "Dat fiind", "Dan", "When", "Dar", "\u041e\u043d\u0434\u0430", "Tad", "\u7576",
    "\u0c08 \u0c2a\u0c30\u0c3f\u0c38\u0c4d\u0c25\u0c3f\u0c24\u0c3f\u0c32\u0c4b", "Kemudian", "Givet",
    "\u062b\u0645", "Ale", "Za p\u0159edpokladu", "Kdy\u017e", "Ali", "\u304b\u3064", "Tak", "Da\u021bi fiind",
    "\u800c\u4e14", "\u0423\u043d\u0434\u0430", "Als", "A tie\u017e", "Atesa", "\u05db\u05d0\u05e9\u05e8",
    "Gangway!", "\u091c\u092c", "\u041a\u0430\u0434", "\u00d0a", "Ama", "\u0410 \u0442\u0430\u043a\u043e\u0436",
    "Bagi", "\u4f46\u662f", "Zadani", "\u041d\u0435\u0445\u0430\u0439", "Pokia\u013e",
    "\u0628\u0627 \u0641\u0631\u0636", "\u00deurh", "\u0417\u0430\u0434\u0430\u0442\u043e", "Kad", "Cal",
    "Per\u00f2", "Kai", "Ma", "Angenommen", "Kaj", "\u0417\u0430\u0434\u0430\u0442\u0435", "And",
    "\u0417\u0430\u0434\u0430\u0442\u0438", "\u042f\u043a\u0449\u043e", "Men", "\u540c\u6642", "Za predpokladu",
    "Blimey!", "\u0644\u0643\u0646", "Quand", "\u041a\u0430\u0434\u0430", "\u041a\u043e\u0433\u0434\u0430",
    "\u041d\u043e", "\u00c9tant donn\u00e9s", "\u00de\u00e1", "\u092a\u0930\u0928\u094d\u0924\u0941", "Dado",
    "Majd", "Zadan", "Gegeven", "Amikor", "Too right", "Yna", "Adott", "Nh\u01b0ng", "\u00c9tant donn\u00e9e",
    "\u041f\u0443\u0441\u0442\u044c", "A taktie\u017e", "\u4f46\u3057",
    "\u0c05\u0c2a\u0c4d\u0c2a\u0c41\u0c21\u0c41", "Zadano", "Dun", "Date fiind", "Maj\u0105c", "ugeholl",
    "Cando", "Ent\u00f3n", "\u0c1a\u0c46\u0c2a\u0c4d\u0c2a\u0c2c\u0c21\u0c3f\u0c28\u0c26\u0c3f", "E\u011fer ki",
    "Data", "DEN", "Tada", "\u05d0\u05d1\u05dc", "Date", "Den youse gotta", "Logo", "Dati", "Apabila",
    "Ent\u00e3o", "Og", "Dato", "Cuando", "Oletetaan", "Dada", "Mais", "\u00d0a \u00f0e",
    "\u041b\u04d9\u043a\u0438\u043d"
  };

  /**
   * A new call type object is created for every table entry each time this runs, and nothing here
   * checks whether a name was registered before; repeated calls hand the same names to the
   * registry again. Spellings that differ only in case, such as "an", "An" and "AN", are separate
   * entries and so get separate call types.
   */
  public void registerCallTypes(RubyCallTypeRegistry registry) {
    // Entries are registered in array order, one registry call each. The loop has no filtering, so
    // adding a keyword to the table is enough to make calls with that name count as step
    // definitions.
    for(String stepDefinitionName : STEP_DEFINITION_CALLS){
      // Every call type built here passes its name to RubyCallType with the flag true and shares
      // the same indexing and argument handling. The keyword therefore only decides which calls
      // are recognised, never how their pattern is extracted or indexed.
      registry.registerCallType(new RubyCucumberCallType(stepDefinitionName));
    }
  }
}
