package com.evrivo.collins.english_russian.gem;

import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <div class="ru"> Вспомогательный класс, содержащий в себе направление
 * перевода. </div> <div class="en"> Just an auxiliary class, that contains
 * information about translation direction. </div>
 */
public final class Direction {
	/**
	 * from lang
	 */
	private Language from;
	/**
	 * to lang
	 */
	private Language to;

	/**
	 * <div class="ru"> Конструктор по строке, соответствующей форме
	 * направления (к примеру "en-ru"). </div> <div class="en"> Constructs a
	 * Direction by a string form of direction, for instance "en-ru". </div>
	 */
	public Direction(String direction) {
		// Length 5 means two-letter codes around a separator, as in "en-ru", which split into
		// characters 0-1 and 3-4.
		if (direction.length() == 5) {
			from = Language.fromCode(direction.substring(0, 2));
			to = Language.fromCode(direction.substring(3, 5));
		} else if (direction.length() == 8) {
			from = Language.fromShortName(direction.substring(0, 4));
			to = Language.fromShortName(direction.substring(4, 8));
		} else if (direction.length() == 9) {
			from = Language.fromShortName(direction.substring(0, 4));
			to = Language.fromShortName(direction.substring(5, 9));
		}
	}

	/**
	 * <div class="ru"> Конструктор по двум объектам класса {@link Language}.
	 * </div> <div class="en"> Constructs a Direction by two objects of class
	 * {@link Language}. </div>
	 * 
	 */
	private Direction(Language from, Language to) {
		this.from = from;
		this.to = to;
	}

	/**
	 * <div class="ru"> Конструктор по двум объектам класса {@code int}, каждый
	 * из которых соответствует языку. </div> <div class="en"> Constructs a
	 * Direction by two objects of class {@code int}, each of which corresponds
	 * to a language. </div>
	 */
	public Direction(int fromLang, int toLang) {
		this.from = Language.fromCode(fromLang);
		this.to = Language.fromCode(toLang);
	}

	/**
	 * <div class="ru"> Конструктор по двум строкам, каждая из которых
	 * является валидным <b>языковым кодом</b>. </div> <div class="en">
	 * Constructs a Direction by two {@code Strings}, every of which have to be
	 * valid <b>lang codes<b>. </div>
	 */
	public Direction(String fromCode, String toCode) {
		this.from = Language.fromCode(fromCode);
		this.to = Language.fromCode(toCode);
	}

	/**
	 * <div class="ru"> Возвращает представление этого направления для экрана
	 * ввода слова. </div> <div class="en"> Returns the form of this direction
	 * for the enter word screen. </div>
	 */
	public final String getFormForEnterWordScreen() {
		return from.getFormForEnterWordScreen() + "-"
				+ to.getFormForEnterWordScreen();
	}

	/**
	 * <div class="ru"> Возвращает короткое представление этого направления.
	 * </div> <div class="en"> Returns a short form of this direction. </div>
	 */
	public final String getShortForm() {
		return from.getShortForm() + "-" + to.getShortForm();
	}

	/**
	 * <div class="ru"> Возвращает стандартное представление этого направления
	 * (например, "en-ru"). </div> <div class="en"> Returns a medium form of
	 * this direction (for instance, "en-ru"). </div>
	 */
	public final String getMediumForm() {
		return from.getMediumForm() + "-" + to.getMediumForm();
	}

	/**
	 * <div class="ru"> Возвращает полное представление этого направления
	 * (например, "English-Russian"). </div> <div class="en"> Returns a full
	 * form of this direction (for instance, English-Russian). </div>
	 */
	public final String getFullForm() {
		return from.getFullForm() + "-" + to.getFullForm();
	}

	/**
	 * <div class="ru"> Возвращает направление, обратное данному (например, для
	 * "en-ru" это "ru-en"). </div> <div class="en"> Returns the inverted
	 * direction (for instance, if this direction is "en-ru", the returning
	 * value will be "ru-en"). </div>
	 */
	public final Direction getInvertedDirection() {
		return new Direction(to, from);
	}

	/**
	 * <div class="ru"> Записать направление в поток. </div> <div class="en">
	 * Writes the direction to the stream. </div>
	 */
	public final void save(DataOutputStream os) throws IOException {
		from.save(os);
		to.save(os);
	}

	/**
	 * The index i together with the "From" and "To" suffixes keeps preference keys distinct, so
	 * several directions can be stored side by side.
	 */
	public final void saveToXml(SharedPreferences.Editor e, int i) {
		from.saveToXml(e, i, "From");
		to.saveToXml(e, i, "To");
	}

	/**
	 * <div class="ru"> Загрузить Direction из потока </div>
	 * <div class="en"> Load Direction from the stream </div>
	 */
	public static Direction load(DataInputStream dis) throws IOException {

		// Java evaluates arguments left to right, so the first language read is the source,
		// matching the order that save writes.
		return new Direction(Language.load(dis), Language.load(dis));
	}

	public static Direction loadFromXml(SharedPreferences sp, int i) {
		return new Direction(Language.loadFromXml(sp, i, "From"), Language
				.loadFromXml(sp, i, "To"));
	}

	/**
	 * <div class="ru"> Возвращает язык, с которого осуществляется перевод в
	 * данном направлении. </div> <div class="en"> Fetches language, with which
	 * translation happens in this current direction. </div>
	 */
	public Language getFromLang() {
		return from;
	}

	/**
	 * <div class="ru"> Возвращает язык, на который осуществляется перевод в 
	 * данном направлении. </div> <div class="en"> Fetches language, to which 
	 * translation happens in this current direction. </div>
	 */
	public Language getToLang() {
		return to;
	}

	@Override
	public boolean equals(Object obj) {		
		// Uses reference comparison, so it is correct only if Language returns one shared instance
		// per language.
		boolean result = false;
		if (obj instanceof Direction) {
			Direction theOther = (Direction) obj;
			result = theOther.getFromLang() == this.from
					&& theOther.getToLang() == this.to;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Consistent with equals only while equal languages always give equal short forms.
		return getShortForm().hashCode();
	}
	public String toString(){
		return this.getMediumForm();
	}

}
