package com.github.bellatix.support.a.a;

import com.github.bellatix.support.a.e;
import com.github.bellatix.support.a.h;

import java.net.ConnectException;

public class a implements e {
	private c b;
	private String a;

	public a(c cache, String key) {
		this.b = cache;
		this.a = key;
	}

	@Override
	public e a(Integer... args){
		return this;
	}

	@Override
	public h a() throws ConnectException {
		// The arguments given to the other two methods are ignored. The result always wraps the
		// cache entry for the key given at construction.
		return new b((b.a) b.get(a)) ;
	}
	
	@Override
	public e a(int szMilliSeconds){
		return this;
	}
}
