/*
 * Call node for a function or operator application. It parses the argument subtrees, resolves an
 * overload in each style, and binds the matching function instance as referent. When an argument's
 * type is ambiguous, it retries the argument parsing with each candidate's parameter types. When
 * exact lookup fails, it retries with the parameter types of definition instances that have the
 * same name and arity. After binding, it flags occlusion queries and print in the environment. The
 * eval methods fold constant bool, float and string operators by matching the signature string.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.RefList;
import org.corebounce.io.XFile;

public class Call extends OpOrCallReference<FunctionInstance> {

	public final String label;
	private Signature signature;

	public Call(CGAFunctionEnvironment env,ITypedNode.Type type,String label,Tree treeNode) throws CGAException {
		super(env,treeNode);
		handle(CGACommon.Event.CTOR_BEGIN);
		CGAException err=null;
		this.label=setStyles(env,label);
		int paramCount=treeNode.getChildCount();
		final Constraints cs=env.getValueConstraints(this.label,paramCount);
		if(paramCount!=0){
			// parse params
			params=new ITypedNode[paramCount];
			ITypedNode.Type[][] paramTypes=null;
			for(int p=0;p<params.length;p++){
				try{
					// Each argument is first parsed with UNKNOWN type; RetryWithTypes records that
					// argument's candidate types instead of failing.
					params[p]=env.expression(ITypedNode.Type.UNKNOWN,treeNode.getChild(p),cs.get(p));
				}
				catch(CGAException.RetryWithTypes rwt){
					if(paramTypes==null){
						paramTypes=new ITypedNode.Type[paramCount][];
					}
					paramTypes[p]=rwt.getTypes();
				}
			}
			// Arguments that parsed keep their return type as their only candidate, so every entry
			// of paramTypes is set before candidates are fetched.
			if(paramTypes!=null){ // need to restart since ambiguous types
				for(int p=0;p<paramTypes.length;p++){
					if(paramTypes[p]==null){
						paramTypes[p]=new ITypedNode.Type[]{params[p].getSignature().getReturnType()};
					}
				}
				if(scope instanceof Import){
					setReferents(new RefList<FunctionInstance>(FunctionInstance.CLS_FunctionInstance));
				}
				for(int s=0;s<this.styles.length;s++){
					// Tries each candidate in turn, re-parsing all arguments with its parameter
					// types; the first candidate that succeeds binds this style, and failures are
					// merged into err through priorize.
					examine: for(FunctionInstance fi:styles[s].getFunctionInstances(this.label,type,paramTypes,treeNode)){
						try{
							if(!(scope instanceof Import)){
								setReferents(env.getVTable(fi.getSignature()));
							}
							for(int p=0;p<params.length;p++){
								params[p]=env.expression(fi.getSignature().getParamType(p),
										treeNode.getChild(p),cs.get(p));
							}
							setReferent(s,fi);
							err=CGAException.priorize(env,err,null);
							break examine;
						}
						catch(CGAException cgae){
							err=CGAException.priorize(env,err,cgae);
						}
					}
				}
				if(err!=null){
					throw err;
				}
			}
		}
		else{
			params=TypedNode.EMPTY_CGATypedNodeA;
		}
		this.signature=CGACommon.getSignature(this.label,type,params);
		// Under an Import scope, referents start as an empty list instead of the environment's
		// vtable for the signature.
		if(scope instanceof Import){
			setReferents(new RefList<FunctionInstance>(FunctionInstance.CLS_FunctionInstance));
		}
		else{
			setReferents(env.getVTable(this.signature));
		}
		boolean bound=false;
		// Exact lookup runs once per style, and the call is registered with the environment before
		// each lookup.
		for(int s=0;s<this.styles.length;s++){
			try{
				env.addCall(this);
				FunctionInstance fi=styles[s].getFunctionInstance(this.signature,treeNode);
				setReferent(s,fi);
				bound=true;
			}
			catch(CGAException.NoSuchFunction nsf){
				err=CGAException.priorize(env,err,nsf);
				// Fallback after NoSuchFunction: candidates are scanned in order, and the scan
				// stops at the first candidate with a non-null definition.
				fiNoExact: for(DefinitionInstance di:styles[s].getDefinitionInstances(this.label,paramCount)){
					if(di.getDefinition()!=null){
						break fiNoExact;
					}
					for(int p=0;p<params.length;p++){
						try{
							params[p]=env.expression(di.getSignature().getParamType(p),treeNode.getChild(p),cs.get(p));
							// the signature is looked up once every param is re-typed
							if(p<params.length-1) continue;
							// Reached only after the last argument: the signature is rebuilt from
							// the re-typed arguments and looked up again.
							this.signature=CGACommon.getSignature(this.label,type,params);
							env.addCall(this);
							FunctionInstance fi=styles[s].getFunctionInstance(this.signature,treeNode);
							setReferent(s,fi);
						}
						catch(CGAException cgae){
							err=CGAException.priorize(env,err,cgae);
							continue fiNoExact;
						}
					}
					// Reached when all arguments re-typed without error, so this style counts as
					// bound.
					err=CGAException.priorize(env,err,null);
					bound=true;
					break fiNoExact;
				}
			}
		}

		// Fails only if no style bound and an error was recorded; the call is unregistered before
		// the error is rethrown.
		if(!bound && err!=null){
			env.removeCall(this,false);
			throw err;
		}
		env.addCall(this);

		checkReturnType(getSignature().getReturnType());

		if(getFirstReferent()==null){
			throw new CGAException.NoSuchFunction(env,this.signature,treeNode);
		}

		Signature calledSignature=getFirstReferent().getSignature();
		// A bool-returning call whose name-and-parameter string is in OCCLUSION_OPS marks the
		// current attribute or rule as using occlusion queries.
		if(calledSignature.getReturnType()==ITypedNode.Type.BOOL && CGAEnvironment.OCCLUSION_OPS.contains(calledSignature.getNameParamString())){
			if(env.getCurrentDefinition().isAttribute()){
				env.setHasOcclusionQueriesAttrs();
			}
			if(env.getCurrentDefinition().isRule()){
				env.setHasOcclusionQueriesRules();
			}
		}

		if(calledSignature.getName().equals("print") && calledSignature.getParamCount()==1){
			env.setHasPrint();
		}

		handle(CGACommon.Event.CTOR_END);
	}

	protected void checkReturnType(ITypedNode.Type type) throws CGAException.RetryWithTypes, CGAException.IllegalType {
		try{
			CGACommon.ensureValueType(env,type,treeNode);
			handle(CGACommon.Event.CHECK_RETURN_TYPE);
		}
		catch(CGAException.IllegalType ex){
			// When the bound referent is the definition being compiled, an illegal return type
			// becomes a retry over all value types instead of an error.
			if(env.getCurrentDefinition()==getFirstReferent()){
				throw new CGAException.RetryWithTypes(env,ITypedNode.VALUE_TYPES_A,treeNode);
			}
			throw ex;
		}
	}

	@Override
	public String toString(){
		return label;
	}

	@Override
	public Signature getSignature() {
		// Before any referent is bound, the signature built in the constructor is used; after
		// binding, the inherited lookup is used.
		return getFirstReferent()==null?signature:super.getSignature();
	}

	@Override
	protected int getTokenStartIndex() {
		int ix=super.getTokenStartIndex();
		// a leading "(" token is excluded from the call's range
		if(env.getToken(ix).getType()==CGAParser.LPAREN){
			if(tokenEndIndexFull==-1){
				tokenEndIndexFull=TreeUtilities.getTokenEndIndexFull(treeNode)-1;
			}
			ix++;
		}
		else{
			if(tokenEndIndexFull==-1){
				tokenEndIndexFull=TreeUtilities.getTokenEndIndexFull(treeNode);
			}
		}
		return ix;
	}

	@Override
	protected int getTokenEndIndexFull() {
		// Called only to fill the tokenEndIndexFull cache.
		getTokenStartIndex();
		return tokenEndIndexFull;
	}

	@Override
	public XFile getDefiningFile() {
		// Unbound or builtin callees have no defining file.
		return getFirstReferent()==null?null:(getFirstReferent().isBuiltin()?null:getFirstReferent().definition.getReferringFile());
	}

	@Override
	public boolean evalBool() throws CGAException.IllegalType, CGAException.CannotEvaluate{
		// Signature strings read as operator, return code, then parameter codes; for example,
		// "<:b;ff" compares two floats.
		String sig=getSignature().getSignatureString();
		if("!:b;b".equals(sig)){
			return !params[0].evalBool();
		}
		if("||:b;bb".equals(sig)){
			return params[0].evalBool() || params[1].evalBool();
		}
		if("&&:b;bb".equals(sig)){
			return params[0].evalBool() && params[1].evalBool();
		}
		if("==:b;bb".equals(sig)){
			return params[0].evalBool()==params[1].evalBool();
		}
		if("==:b;ff".equals(sig)){
			return params[0].evalFloat()==params[1].evalFloat();
		}
		if("==:b;ss".equals(sig)){
			return params[0].evalStr().equals(params[1].evalStr());
		}
		if("!=:b;bb".equals(sig)){
			// For bools, != is computed as XOR.
			return params[0].evalBool()^params[1].evalBool();
		}
		if("!=:b;ff".equals(sig)){
			return params[0].evalFloat()!=params[1].evalFloat();
		}
		if("!=:b;ss".equals(sig)){
			return !params[0].evalStr().equals(params[1].evalStr());
		}
		if("<:b;ff".equals(sig)){
			return params[0].evalFloat()<params[1].evalFloat();
		}
		if("<:b;ss".equals(sig)){
			// String ordering uses String.compareTo, so comparison is lexicographic by character.
			return params[0].evalStr().compareTo(params[1].evalStr())<0;
		}
		if("<=:b;ff".equals(sig)){
			return params[0].evalFloat()<=params[1].evalFloat();
		}
		if("<=:b;ss".equals(sig)){
			return params[0].evalStr().compareTo(params[1].evalStr())<=0;
		}
		if(">:b;ff".equals(sig)){
			return params[0].evalFloat()>params[1].evalFloat();
		}
		if(">:b;ss".equals(sig)){
			return params[0].evalStr().compareTo(params[1].evalStr())>0;
		}
		if(">=:b;ff".equals(sig)){
			return params[0].evalFloat()>=params[1].evalFloat();
		}
		if(">=:b;ss".equals(sig)){
			return params[0].evalStr().compareTo(params[1].evalStr())>=0;
		}
		throw new CGAException.CannotEvaluate(env,getTreeNode());
	}

	@Override
	public double evalFloat() throws CGAException.IllegalType, CGAException.CannotEvaluate{
		String sig=getSignature().getSignatureString();
		if("-:f;f".equals(sig)){
			return -params[0].evalFloat();
		}
		if("+:f;ff".equals(sig)){
			return params[0].evalFloat()+params[1].evalFloat();
		}
		if("-:f;ff".equals(sig)){
			return params[0].evalFloat()-params[1].evalFloat();
		}
		if("*:f;ff".equals(sig)){
			return params[0].evalFloat()*params[1].evalFloat();
		}
		if("/:f;ff".equals(sig)){
			// Double arithmetic: dividing by zero yields infinity or NaN, not an exception.
			return params[0].evalFloat()/params[1].evalFloat();
		}
		if("%:f;ff".equals(sig)){
			return params[0].evalFloat()%params[1].evalFloat();
		}
		throw new CGAException.CannotEvaluate(env,getTreeNode());
	}

	@Override
	public String evalStr() throws CGAException.IllegalType, CGAException.CannotEvaluate{
		String sig=getSignature().getSignatureString();
		if("+:s;ss".equals(sig)){
			return params[0].evalStr()+params[1].evalStr();
		}
		if("+:s;fs".equals(sig)){
			// Uses Java's double-to-string form, so 2.0 and "m" give "2.0m".
			return params[0].evalFloat()+params[1].evalStr();
		}
		if("+:s;sf".equals(sig)){
			return params[0].evalStr()+params[1].evalFloat();
		}
		if("+:s;bs".equals(sig)){
			return params[0].evalBool()+params[1].evalStr();
		}
		if("+:s;sb".equals(sig)){
			return params[0].evalStr()+params[1].evalBool();
		}
		throw new CGAException.CannotEvaluate(env,getTreeNode());
	}

	public ITypedNode[] getParams()
	{
		return params;
	}

}
