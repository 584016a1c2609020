/*
 * Turns text into pinyin strings using HanziToPinyin tokens. getFull spells out pinyin and Latin
 * tokens and keeps other text as written. getAbbr keeps one initial for each such token and writes
 * # for any other. getFirst abbreviates only the first character.
 */
package torsalor.up.widget;

import java.util.ArrayList;

public class PinYin {
	
	public static String getFull(String input){
		String result = input;
		try{
			final ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(input);
			if(tokens == null || tokens.size() == 0) return result;
			final StringBuffer sb = new StringBuffer();
			for (HanziToPinyin.Token token : tokens) {
				if (token.type == HanziToPinyin.Token.PINYIN || token.type == HanziToPinyin.Token.LATIN)
					sb.append(token.target);
				else sb.append(token.source);
			}
			result = sb.toString();
		}catch(Exception e){}
		return result;
	}
	
	public static String getAbbr(String input){
		String result = input;
		try{
			final ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(input);
			if(tokens == null || tokens.size() == 0) return result;
			final StringBuffer sb = new StringBuffer();
			for (HanziToPinyin.Token token : tokens) {
				if (token.type == HanziToPinyin.Token.PINYIN || token.type == HanziToPinyin.Token.LATIN)
					sb.append(token.target.charAt(0));
				else sb.append("#");
			}
			result = sb.toString();
		}catch(Exception e){}
		return result;
	}
	
	public static String getFirst(String input){
		String first = "#";
		try{
			first = getAbbr(input.substring(0, 1));
		} catch(Exception e){ }
		return first;
	}
}
