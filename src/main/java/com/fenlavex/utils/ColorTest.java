/*
 * Converts hue, saturation and value, each on a 0..1 scale, to RGB and writes the result into the
 * given Color, keeping its alpha.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;

public class ColorTest {
	
	public static Color setColor(Color target, float h, float s, float v) {
		float r = 0, g = 0, b = 0;
	    
		s = MathUtils.clamp(s, 0, 1);
	    while (h < 0) h += 1;
	    while (h >= 1) h -= 1;
	    v = MathUtils.clamp(v, 0, 1);
	    
	    // Splits the hue circle into six sectors: i picks the sector and f is the position inside
	    // it. For h=0.25 with s=v=1, hf=1.5, i=1 and f=0.5, which gives r=0.5, g=1, b=0.
	    float hf = (h - (int)h) * 6;
	    int i = (int)hf;
	    float f = hf - i;
	    float p = v * (1 - s);
	    float q = v * (1 - s * f);
	    float t = v * (1 - s * (1 - f));
	    
	    switch (i) {
	    	case 0: 
	    		r = v;
	    		g = t;
	    		b = p;
	    		break;
	    	case 1: 
	    		r = q;
	    		g = v;
	    		b = p;
	    		break;
	    	case 2: 
	    		r = p; 
	    		g = v; 
	    		b = t;
	    		break;
	    	case 3: 
	    		r = p; 
	    		g = q; 
	    		b = v;
	    		break;
	    	case 4: 
	    		r = t; 
	    		g = p; 
	    		b = v;
	    		break;
	    	case 5: 
	    		r = v; 
	    		g = p; 
	    		b = q;
	    		break;
	    	default:
	    		break;
	    }
	    
	    return target.set(r, g, b, target.a);
	}
	
}
