/*
 * Runs configurable checks before a business object moves from one lifecycle state to the next,
 * driven by "PromotionChecks_<type>.properties" page objects. MainEntryPromotionChecks reads the
 * object's basics through MQL and honours interface-level and type-level revoke pages. It then
 * walks up the type hierarchy to the first page it finds and reads numbered
 * Check/Transition/ChildType/AttName keys from it. Each listed check is a public method, called by
 * reflection with a nine-slot argument array; a result of 1 blocks the promotion, and most
 * rejecting checks post a localized notice through SendNotice. The helpers ListPage, PageExists,
 * getKeyValueFromFile and getStateOrder supply page lookup, key parsing and state lists.
 */
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class VTCPredefinedPromotionChecks_mxJPO
{
   private static final XLogger _log = XLoggerFactory.getXLogger(VTCPredefinedPromotionChecks_mxJPO.class);

    /**
     * Keeps no state; every method works only from its own arguments and the context.
     */
    public VTCPredefinedPromotionChecks_mxJPO(Context context, String[] args)
    {
    }


    /**
     * Receives args[0] as the object id, args[1] as the current state and args[2] as the next
     * state, and returns 0 to let the promotion proceed or 1 to block it.
     */
    public int MainEntryPromotionChecks(Context context, String[] args) {
        
boolean userAgentOrSystem =isUserAgentOrSystem(context)  ;
String CAAutoExecutionParamKey = "VPLMInteg-DuringCaAutoExecution";
String CAAutoExecutionParam = context.getCustomData(CAAutoExecutionParamKey);
    // Ordinary users are always checked; User Agent or system users are checked only while the
    // integration auto-execution flag is TRUE, otherwise the method returns 0 at once.
    if(!userAgentOrSystem || "TRUE".equalsIgnoreCase(CAAutoExecutionParam)) {
    String  sBuName = "";						//  Name of the current business object
    String  sBuVName = "";						//  V_Name of the current business object
    String  sBuTitle = "";						//  Title of the current business object
    
    // Retrieve arguments
    
    String  sBuId = args[ 0 ];					//  Id of the current business object
    String  sCState = args[ 1 ];					//  Current state for the current transition
    String  sNState = args[ 2 ];					//  Next state for the current transition
    
    _log.debug("ObjID = {}\nCState = {}\nNState = {}", sBuId, sCState, sNState);
    
    // Get some indos about the current business object
    
    String	sMQLCommand = "";
    String	sPipe = "";
    String[] lcArgs;
    int iStatus = 0;		// BEWARE		1 : KO		0 : OK
    
    String	sBuType = "";
    String	sBuVName_Exist = "false";
    String	sBuRev = "";
    
    try
    {
    	// Retrieve some basic information about the business object
    	
    	sPipe = "|";
    	// The dump separator gives one pipe-separated line, e.g. "Part|PLMEntity|P-1|A|Bracket".
    	// String.split drops trailing empty fields, so an empty V_Name leaves only four tokens,
    	// which is why the fifth token is read only when present.
    	sMQLCommand = "print bus $1 select $2 $3 $4 $5 $6 dump $7";
    	lcArgs = new String[] { sBuId, "type", "type.kindOf", "name", "revision", "attribute[PLMEntity.V_Name]", sPipe };
    	String[] sTokens = MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim().split("\\|");
    	// Fewer than four tokens means the basics could not be read, and the promotion is blocked
    	// below.
    	if (sTokens.length < 4){
    		throw new Exception ("Internal ERROR");
    	}    		
    	sBuType = sTokens[0];
           	String sBuTypeKind = sTokens[1];
    	sBuName = sTokens[2];
    	sBuRev = sTokens[3];
      	// A kind containing PLMEntity means V_Name names the object in notices; otherwise the
      	// Title attribute is fetched for that purpose.
      	if(sBuTypeKind.indexOf("PLMEntity") != -1) {
      		sBuVName_Exist = "true";
        	if(sTokens.length>4)sBuVName = sTokens[4];
      	}
      	else {
      		sBuVName_Exist = "false";
        	sMQLCommand = "print bus $1 select $2 dump $3";
        	lcArgs = new String[] { sBuId, "attribute[Title]", sPipe };
        	sBuTitle = MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim();
      	}
    }catch( Exception e ){
    	_log.catching(e);
    	_log.debug("Error while getting Basics from BO");	
    	return(1);			// false
    }

    // Check if a control extension is revoking the control
    if( controlIsRevoked(context,sBuId)){
    	return(0);// true
    }

    String	sPageStart;
	String	sPageEnd;
	String	sPage;
	String	sRevokePage;
	sPageStart	= "PromotionChecks";
	sPageEnd	= ".properties";
    
    sPage = sPageStart + "_" + sBuType;  		
    
    Properties	propFile;
    int		iChecks				= 0;

    int		iReturn		= 0;
    
    // Counts abstract ancestors outside a custom package; the loop keeps going through the first
    // such ancestor but stops once a second one is reached, so that second ancestor's page is
    // never read.
    int iAbstractParents = 0;
    String sParentAbstract = "FALSE";
    String sParentCustom = "FALSE";
    
    // Walk up the type hierarchy until a page with checks is found
    while ( sParentAbstract.equalsIgnoreCase("FALSE")
    		|| ( sParentAbstract.equalsIgnoreCase("TRUE") && ( sParentCustom.equalsIgnoreCase("TRUE") || iAbstractParents <= 1 ) ) )
    {
    	// On later passes sBuType holds the parent type found at the end of the previous pass, so
    	// each pass tries one level higher.
    	sPage = sPageStart + "_" + sBuType;		

		// Check if we have a valid page for it.
		propFile = PageExists( context, sPage ) ;

		// Check if we have a cancellation override for it.
		sRevokePage =  sPage;			
		// Builds "PromotionChecks_<type>_revoke.properties"; if it exists the loop ends with
		// iReturn still 0, so a revoke at any level reached allows the promotion.
		sRevokePage = sRevokePage.concat( "_" ) ;
		sRevokePage = sRevokePage.concat( "revoke" ) ;
		sRevokePage = sRevokePage.concat( sPageEnd );
		if (ListPage( context, sRevokePage ) == true)
		{
			break;
		}
		
	    if (null != propFile)
	    {
			// A page has been found: check its content
	        
			_log.debug("Page object found for type \"{}\".", sBuType);
			
			StringBuffer vsbNbrOfChecks = new StringBuffer("");
			// A missing NbrOfChecks key leaves the buffer empty and falls through to the else
			// branch, which blocks the promotion; a value of 0 runs no check and allows it.
			iStatus = getKeyValueFromFile ( propFile, "NbrOfChecks", vsbNbrOfChecks );
			if( iStatus == 0 && !vsbNbrOfChecks.toString().equals( "" ) )
			{
				iChecks	= Integer.valueOf( vsbNbrOfChecks.toString() );
				_log.debug("NbrOfChecks = {}\niChecks = {}", vsbNbrOfChecks, iChecks);
				
				for( int iCntCheck	= 1; iCntCheck <= iChecks; iCntCheck++ )
				{
					// Initialize temporary variables...
					
					StringBuffer vsbCheck			= new StringBuffer();
					StringBuffer vsbTransition		= new StringBuffer();
					StringBuffer vsbChildType		= new StringBuffer();
					StringBuffer vsbAttName			= new StringBuffer();
					
					int iExec = 0;
				    Object [] methodArgs = new Object[2];
					// Slot layout: 0 id, 1 next state, 2 child type, 3 attribute name, 4 name, 5
					// V_Name, 6 title, 7 revision, 8 the "true"/"false" V_Name flag. Checks
					// forward slots 4 to 8 unchanged to SendNotice.
					String[] Args = new String[9];
				    Args[0] = sBuId;
				    Args[1] = sNState;
			
				    Args[4] = sBuName;
				    Args[5] = sBuVName;
				    Args[6] = sBuTitle;
				    Args[7] = sBuRev;
				    Args[8] = sBuVName_Exist;
					// A Check key that is absent, or any of the four keys present with an empty
					// value, blocks the promotion. Absent Transition, ChildType or AttName keys
					// just leave those buffers empty.
					iStatus = getPromotionCheck ( propFile, sPage, Integer.toString(iCntCheck), vsbCheck, vsbTransition, vsbChildType, vsbAttName );
					if( iStatus != 0 || vsbCheck.toString().equals( "" ) ){
						_log.debug("Error while retrieving check tags");
						iReturn = 1;		// false
						break;
					}
					// An empty transition means the check runs on every transition.
					if( vsbTransition.toString().equals( "" ) ){
						// No transition given: the check applies to every transition
						iExec = 1;			// true
					} else {
						// Execute the method only if it's indicated in the setting tag
						int iSep	= vsbTransition.toString().indexOf( "+" );
						// A transition must read "CURRENT+NEXT", e.g. "IN_WORK+FROZEN" splits into
						// IN_WORK and FROZEN, and the check runs only when both equal this call's
						// states; text without '+' blocks.
						if( iSep == -1 ){
							iReturn = 1; 		// false
							break;
						}
						String sCheckCState = vsbTransition.substring( 0, iSep );	
						String sCheckNState = vsbTransition.substring( iSep + 1 );	
						if( sCheckCState.equals( sCState ) && sCheckNState.equals( sNState ) ){
							// Execute the method
							iExec = 1;			// true
						}
					}
					// During integration auto-execution the unconditional reject is skipped, so
					// only the other checks can block.
					if("InconditionalReject".equals(vsbCheck.toString()) && "TRUE".equalsIgnoreCase(CAAutoExecutionParam))
						// no InconditionalReject On Integration Plugin Execution
						iExec = 0;						
					if( iExec != 0 ){
						try {							
							Method method;
						    // getMethod finds only public methods taking (Context, String[]); an
						    // unknown check name throws, is caught below, and blocks.
						    method = this.getClass().getMethod(vsbCheck.toString(), new Class[] 
						    { Context.class, String[].class } );
						    Args[2] = vsbChildType.toString();
						    Args[3] = vsbAttName.toString();
						    // With no ChildType given, the check receives the type whose page
						    // matched, which may be an ancestor of the object's own type.
						    if( vsbChildType.toString().equals( "" ) ){
						    	Args[2] = sBuType;
						    }
						    methodArgs[0] = context;
						    methodArgs[1] = Args;						    
						    // The check methods return int. A result of 1 rejects and stops the
						    // loop; any other value lets the next check run.
						    iReturn = (Integer) method.invoke(this, methodArgs);
						    // The first rejecting check ends the loop; later checks do not run.
						    if( iReturn == 1 )	break;
						} catch( Exception e ){
					    	_log.catching(e);
							iReturn = 1;		// false
							break;
						}
					}					
				}
				
			} else {
				// Error while reading the number of checks
				_log.debug("No \"NbrOfChecks\" tag found.");
				iReturn = 1; 		// false
			}
			// Only the first page found is applied; pages of further ancestors are not read.
			break;
	    } else {
	    	
			// No page has been found: check its parent type if exists
	    	
	    	_log.debug("No page object found for type \"{}\".", sBuType);
	    	     	    	
	    	try {
	    		// Returns "parent|abstract|custom", e.g. "VPMReference|FALSE|TRUE"; an empty
	    		// answer means the top of the hierarchy, where the promotion is allowed.
	    		sMQLCommand = "print type $1 select $2 $3 $4 dump $5";
	    		lcArgs = new String[] { sBuType, "derived", "derived.abstract", "derived.package.custom", "|" };
	    		sBuType = MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim();
	    		if(sBuType.equals("")) {
	    			_log.debug("No derived type with controls");
	    			iReturn = 0;
	    			break;
	    		}
	    		
	    		int iNSearch = sBuType.indexOf('|');
	    		if ( iNSearch == -1){
	    			throw new Exception ("Internal ERROR");
	    		}
	    		// Splits off the parent name first; the rest holds the abstract flag and, when
	    		// present, the custom-package flag, which defaults to FALSE.
	    		sParentAbstract = sBuType.substring(iNSearch+1);
	    		sBuType = sBuType.substring(0,iNSearch);
	    		
	    		iNSearch = sParentAbstract.indexOf('|');
	    		if ( iNSearch == -1){
	    			sParentCustom = "FALSE";
	    		}else{
	    			sParentCustom = sParentAbstract.substring(iNSearch+1);
	    			sParentAbstract = sParentAbstract.substring(0,iNSearch);
	    		}
	    		_log.debug("Parent type: \"{}\" - \"{}\" - \"{}\"", sBuType, sParentAbstract, sParentCustom); 	    		
	    	} catch( Exception e ){
	    		_log.catching(e);
	    		iReturn = 1; 		// Error
	    		break;
	    	}
	    	
		// count abstract parents that are not in a custom package
		if ( sParentAbstract.equalsIgnoreCase("TRUE") && !(sParentCustom.equalsIgnoreCase("TRUE")) ){
	    	iAbstractParents++;
	    }
	    }
	}; //end while
	
	// iReturn can only be 0 or 1 here; any other value a check returns is treated as allowing.
	if ( iReturn == 1 ) {
		return  ( 1 );
	} 
    }
 else return  ( 0 );

	return  ( 0 ); // true

    }	

	/**
	 * Appends the value of sKeyName to the caller's buffer and returns 0, or returns 1 when the
	 * value is empty or equals the key name itself. Because it appends, each call needs a fresh
	 * buffer, which the check loop creates per check.
	 */
	private int getKeyValueFromFile ( Properties propFile, String sKeyName, StringBuffer vsbKeyValue )
	{
		try
		{
	    	String	vKeyValue;
			vKeyValue = propFile.getProperty( sKeyName );
			if( vKeyValue.equals( sKeyName ) || vKeyValue.equals( "" ) )
			{
				return ( 1 );
			} else {
			    vsbKeyValue.append( vKeyValue );
			    return ( 0 );
			}
		}catch (NullPointerException e )
		{
		    // A missing key makes getProperty return null, so the equals call throws; that case
		    // counts as success with an empty buffer, and callers treat the empty buffer as "not
		    // given".
		    vsbKeyValue.append( "" );
		    return ( 0 );
		}
		catch( Exception e )
		{
	    	_log.catching(e);
			return ( 1 );
		}
	}
    /**
     * Reads the four keys for one check number by suffixing it, e.g. index "3" reads Check3,
     * Transition3, ChildType3 and AttName3. It returns 1 at the first key that fails, leaving
     * earlier buffers filled.
     */
    private int getPromotionCheck ( Properties propFile, String fpRelName,
    									String index, StringBuffer vsbCheck, 
    									StringBuffer vsbTransition,
    									StringBuffer vsbChildType,
    									StringBuffer vsbAttName )
    {
    	
    	String sCheck = "Check";
    	String sCheckD = "";
    	String	sTransition = "Transition";
    	String	sTransitionD = "";
		String	sChildType = "ChildType";
    	String	sChildTypeD = "";
		String	sAttName = "AttName";
    	String	sAttNameD = "";
    	
    	int		iReturn		= 0;
 
    	iReturn = getKeyValueFromFile ( propFile, sCheck.concat( index ), vsbCheck );
    	if( iReturn != 0 )	return ( 1 );
    	iReturn = getKeyValueFromFile ( propFile, sTransition.concat( index ), vsbTransition );
    	if( iReturn != 0 )	return ( 1 );
    	iReturn = getKeyValueFromFile ( propFile, sChildType.concat( index ), vsbChildType );
    	if( iReturn != 0 )	return ( 1 );
    	iReturn = getKeyValueFromFile ( propFile, sAttName.concat( index ), vsbAttName );
    	if( iReturn != 0 )	return ( 1 );
		
		return ( 0 );
    }
    
    // Reject transition without any possiblity to override
    
    public int InconditionalReject( Context context, String [] args )
    {

    	// Posts the notice with no attribute, then returns 1 so the promotion is blocked whenever
    	// this check runs.
    	SendNotice (context, "InconditionalReject","",args[4],args[5],args[6],args[7],args[8]);
    	_log.debug("InconditionalReject");
    	    	
    	return ( 1 );		// true
    }
    
    // Reject transition when the current role matches
        
    public int RejectOnExperimenter( Context context, String [] args )
    {
    	_log.debug("RejectOnExperimenter");
    	// Matches by prefix, so any role string starting with ctx::VPLMExperimenter blocks,
    	// whatever qualifiers follow.
    	if(context.getSession().getRole().startsWith("ctx::VPLMExperimenter") == true){
        	SendNotice (context, "RejectOnExperimenter","",args[4],args[5],args[6],args[7],args[8]);
    		return ( 1 );		// true        	
    	}else
    		return ( 0 );		// false
    }
    
    public int RejectOnCreator( Context context, String [] args )
    {
    	_log.debug("RejectOnCreator");
    	// Same prefix rule as the experimenter check, for creator roles.
    	if(context.getSession().getRole().startsWith("ctx::VPLMCreator") == true){
        	SendNotice (context, "RejectOnCreator","",args[4],args[5],args[6],args[7],args[8]);
    		return ( 1 );		// true        	
    	}else
    		return ( 0 );		// false
    }

    public int RejectOnLeader( Context context, String [] args )
    {
    	_log.debug("RejectOnLeader");
    	// Same prefix rule, for project leader roles.
    	if(context.getSession().getRole().startsWith("ctx::VPLMProjectLeader") == true){
        	SendNotice (context, "RejectOnLeader","",args[4],args[5],args[6],args[7],args[8]);
    		return ( 1 );		// true        	
    	}else
    		return ( 0 );		// false
    }
        
    public int RejectOnStandardData( Context context, String [] args )
    {
    	try {
    		_log.debug("RejectOnStandardData");
    		String sBuId = args[ 0 ];
    		String sProject = null;
    		String sMQLCommand = "";

    		// Reads the FAMILY property of the object's project; the check blocks when that value
    		// contains "StandardTeam" anywhere.
    		sMQLCommand = "print bus $1 select $2 dump $3";
    		String[] lcArgs = new String[] { sBuId, "project.property[FAMILY].value", "|" };
    		sProject = MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim();	    		

    		int iNSearch = sProject.indexOf("StandardTeam");
    		if ( iNSearch == -1){
    			return ( 0 );		// false
    		}else{
    			SendNotice (context, "RejectOnStandardData","",args[4],args[5],args[6],args[7],args[8]);
    			return ( 1 );		// true
    		}    		
    	} catch( Exception e ) {
    		_log.catching(e);
    		// A failed lookup also blocks the promotion.
    		return ( 1 );
    	}
    }
    
    /**
     * Finds first-level children under the same policy whose current state is still in the list
     * from getStateOrder, i.e. not yet at the target state. With none found, it looks for lagging
     * SpecificationDocument children of any policy and blocks only if one exists.
     */
    public int RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState( Context context, String [] args ){

    	try {
    		_log.debug("RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState");
    		String sBuId = args[ 0 ];
    		String sNState = args[ 1 ];
    		String sPolicy = "policy";
    		String sProject = "project";
    		String sKindOf = "type.kindof";

    		String	sMQLCommand = "";
    		String	sPipe = "|";
    	
    		String sExt = "";

    		sMQLCommand = "print bus $1 select $2 $3 $4 dump $5";
    		String[] lcArgs = new String[] { sBuId, sPolicy, sProject, sKindOf, sPipe };
    		String[] sInfos = MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim().split("\\|");
    		// Any empty trailing field shortens the split below three tokens, which throws and
    		// blocks.
    		if(sInfos.length!=3) throw new Exception("Internal ERROR");
    		String sBuPolicy = sInfos[0];
    		String sBuKindOf = sInfos[2];

    		// An empty list means getStateOrder does not know the target state, and the check
    		// blocks with the unsupported-policy notice.
    		String sOrderStates = getStateOrder(sBuPolicy, sNState);
    		if("".equals(sOrderStates)){
    			SendNotice (context, "RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState_UnsupportedPolicy" ,sExt,args[4],args[5],args[6],args[7],args[8]);
    			return ( 1 );		// true			
    		}

    		String sCurrent = "current";
    		sMQLCommand = "expand bus $1 recurse to 1 from select bus $2 $3 where $4 select rel where $5 dump $6";
    		// E.g. target FROZEN on a non-EC Part policy gives "current matchlist
    		// 'REMOVED,PRIVATE,IN_WORK,OBSOLETE' ',' && policy == "<policy>" && id != <id>"; the
    		// object itself is excluded.
    		String sNextCondition = "current matchlist '" + sOrderStates +"' ',' && policy == \""+sBuPolicy+"\" && id != "+sBuId;
    		String sSubCommand;
    		// Exact match: PLMEntity objects follow only PLMInstance relationships; others follow
    		// any relationship except Derived and EBOM History.
    		if("PLMEntity".equals(sBuKindOf)){
    			sSubCommand = "type.kindof == 'PLMInstance'";
    		} else{
    			sSubCommand = "type != Derived && type != 'EBOM History'";
    		}
    		lcArgs = new String[] { sBuId, sPolicy, sCurrent, sNextCondition, sSubCommand, sPipe };
    		
    		// The expand dumps one line per matching child, so counting lines counts lagging
    		// children.
    		String	sContent	= MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim();
    		if(sContent.length() == 0){

    			sNextCondition = "current matchlist '" + sOrderStates + "' ',' && id != " + sBuId;
    			sSubCommand = "type.kindof == 'SpecificationDocument'";
    	    	lcArgs = new String[] { sBuId, sPolicy, sCurrent, sNextCondition, sSubCommand, sPipe };	    		
    			sContent = MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim();
        		if (sContent.length() == 0) {
    				return ( 0 );
    			} else {
        			SendNotice (context, "RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState",sExt,args[4],args[5],args[6],args[7],args[8]);
    				return ( 1 );		// true
    			} 
        	}

    		// get full list of children
    		int iChildrenMax = sContent.split("\n").length;

    		// get Mandory list of Child
    		sNextCondition += " && attribute[LPAbstractRepReference.V_isMandatory] == TRUE";    		
    		// Re-runs the same expand restricted to children whose V_isMandatory attribute is
    		// TRUE.
    		lcArgs = new String[] { sBuId, sPolicy, sCurrent, sNextCondition, sSubCommand, sPipe };
    		sContent = MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim();

    		// Just in case that the children were all not mandatory...BANG
    		if(sContent.length() == 0){
    			SendNotice (context, "RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState",sExt,args[4],args[5],args[6],args[7],args[8]);
    			return ( 1 );		// true
    		}

    		// Passes only when both counts are equal, e.g. 3 and 3; 3 and 2, or 3 lagging with
    		// none mandatory, posts the notice and blocks.
    		int iChildrenMand = sContent.split("\n").length;

    		// check mandatory relash
    		if(iChildrenMax == iChildrenMand){
    			return ( 0 );
    		} else{
    			SendNotice (context, "RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState",sExt,args[4],args[5],args[6],args[7],args[8]);
    			return ( 1 );		// true
    		}
    	}
    	catch( Exception e ){
    		_log.catching(e);
    		return ( 1 );		// true
    	}
    }
    
    /**
     * Works like the previous check but also requires each child to be of the kind named in
     * args[2]. It has no SpecificationDocument fallback, so finding no lagging child allows the
     * promotion.
     */
    public int RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState( Context context, String [] args )
    {

    	try {
    		_log.debug( "RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState");
    		String sBuId = args[ 0 ];
    		String sNState = args[ 1 ];
    		String sChildType = args[ 2 ];

    		String sPolicy = "policy";
    		String sProject = "project";
    		String sKindOf = "type.kindof";

    		String	sMQLCommand = "";
    		String	sPipe = "|";

    		String sExt = "";

    		sMQLCommand = "print bus $1 select $2 $3 $4 dump $5";
    		String[] lcArgs = new String[] { sBuId, sPolicy, sProject, sKindOf, sPipe };
    		String[] sInfos = MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim().split("\\|");
    		if(sInfos.length!=3) throw new Exception("Internal ERROR");
    		String sBuPolicy = sInfos[0];
    		String sBuKindOf = sInfos[2];
    		
   			// Called from MainEntryPromotionChecks, args[2] is never empty, because an empty
   			// ChildType is replaced by the matched type.
   			if (sChildType.length()==0){
   				throw new Exception ("Internal ERROR");    		    					
   			}else{
   				// Becomes a kind test such as "type.kindof[<type>] == TRUE" that is prepended to
   				// the state condition.
   				sChildType = "type.kindof["+sChildType+"] == TRUE";
   			} 				
   			
    		String sOrderStates = getStateOrder(sBuPolicy, sNState);
    		if("".equals(sOrderStates)){
    			SendNotice (context, "RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState_UnsupportedPolicy" ,sExt,args[4],args[5],args[6],args[7],args[8]);
    			return ( 1 );		// true
    		}

    		String sCurrent = "current";
    		sMQLCommand = "expand bus $1 recurse to 1 from select bus $2 $3 where $4 select rel where $5 dump $6";
    		String sNextCondition = sChildType+" && "+sCurrent+" matchlist '" + sOrderStates +"' ',' && policy == '"+sBuPolicy+"' && id != "+sBuId;
    		String sSubCommand;
    		if("PLMEntity".equals(sBuKindOf))
    		{
    			sSubCommand = "type.kindof == 'PLMInstance'";
    		} else {
    			sSubCommand = "type != Derived && type != 'EBOM History'";
    		}
    		lcArgs = new String[] { sBuId, sPolicy, sCurrent, sNextCondition, sSubCommand, sPipe };
    		String	sContent	= MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim();
    		if(sContent.length() == 0){
    			_log.debug("No data found");
    			return ( 0 );
    		}

			// get full list of children
    		int iChildrenMax = sContent.split("\n").length;    		

    		// get Mandatory list of Child
    		sNextCondition += " && attribute[LPAbstractRepReference.V_isMandatory] == TRUE";

    		lcArgs = new String[] { sBuId, sPolicy, sCurrent, sNextCondition, sSubCommand, sPipe };
    		sContent = MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim();
    		
    		if(sContent.length() == 0){
    			SendNotice (context, "RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState",sExt,args[4],args[5],args[6],args[7],args[8]);
    			return ( 1 );
    		}

    		int iChildrenMand = sContent.split("\n").length;

    		// check mandatory relash
    		if(iChildrenMax == iChildrenMand){
    			return ( 0 );
    		} else {
    			SendNotice (context, "RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState",sExt,args[4],args[5],args[6],args[7],args[8]);
    			return ( 1 );		// true
    		}
    	}catch( Exception e ){
    		_log.catching(e);
    		return ( 1 );		// true
    	}
    }
    
    /**
     * Handles only string and real attributes named by args[3]; other attribute types pass. The
     * value is compared as text with "" or "0.0", e.g. a real reading "0.0" blocks while "0.5"
     * passes.
     */
    public int RejectIfAttributeNotValuated ( Context context, String [] args ){

    	try {
    		_log.debug("RejectIfAttributeNotValuated");
    		String sBuId = args[ 0 ];
    		String sAttributeName = args[ 3 ];

    		String sType = "type";
    		String sList = "";
    		String sMQLCommand = "";
    	
    		sMQLCommand = "print attribute $1 select $2 dump $3";
    		String[] lcArgs = new String[] { sAttributeName, sType, "|" };
    		sList = MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim();	    		

    		if(sList.equalsIgnoreCase("string")){
    			sList = "";
    		}else if(sList.equalsIgnoreCase("real")){
    			sList = "0.0";
    		}else{
    			return ( 0 );
    		}

    		sType = "attribute["+sAttributeName+"].value";
    		sMQLCommand = "print bus $1 select $2 dump $3";
    		lcArgs = new String[] { sBuId, sType, "|" };
    		// Reuses sType to hold the object's value for the attribute.
    		sType = MqlUtil.mqlCommand(context, sMQLCommand, lcArgs).trim();	    		

    		if ( sType.equals(sList) == true){
    			// Passing the attribute name lets SendNotice fill the {1} placeholder with its
    			// localized label.
    			SendNotice (context, "RejectIfAttributeNotValuated",sAttributeName,args[4],args[5],args[6],args[7],args[8]);
    			return ( 1 );
    		}else{
    			return ( 0 );
    		}    		
    	} catch( Exception e ) {
    		_log.catching(e);
    		return ( 1 );
    	}
    }

    // Display the data about the current business object as a notice
    
    private void SendNotice (Context context, String sErrorType, String sAttribute1, String sBuName, String sBuVName, String sBuTitle, String sBuRevision, String sBuVName_Exist)
    {
    	// Looks up the message "OOTBParameterization.LifecycleTransitionCheck.Notice.<type>" in
    	// the session locale and fills {0} with V_Name and revision for PLMEntity objects,
    	// otherwise with Title or, if Title is empty, name. All errors are caught, so a failed
    	// notice never changes a check's result.
    	try{	    			
	    	String	sNotice		= "";
	    	
	    	_log.debug("Name     = {}\nV_Name   = {}\nTitle    = {}\nRevision = {}", sBuName, sBuVName, sBuTitle, sBuRevision);

	    	sNotice = EnoviaResourceBundle.getProperty(context, "emxVPLMAdministrationStringResource",context.getSession().getLocale(),"OOTBParameterization.LifecycleTransitionCheck.Notice."+sErrorType);
	    	// PLMEntity type //Non PLMEntity type
	    	if ("true".equalsIgnoreCase(sBuVName_Exist)){	   
	    		sNotice = sNotice.replace("{0}", sBuVName+" "+sBuRevision);
	    	}else{
	    		if(sBuTitle.equals("")){
	    			sNotice = sNotice.replace("{0}", sBuName+" "+sBuRevision);
	    		}else{
	    			sNotice = sNotice.replace("{0}", sBuTitle+" "+sBuRevision);
	    		}
	    	}

	    	// attribut name
	    	if (!sAttribute1.equals("")){	   
				  // Only called when an attribute name is given; the label comes from the
				  // framework resource bundle.
				  sNotice = sNotice.replace("{1}", EnoviaResourceBundle.getProperty(context, "emxFrameworkStringResource" , context.getSession().getLocale(),"emxFramework.Attribute."+sAttribute1));
			}

	    	_log.debug("Sent notice : {}", sNotice);
	
		    // Send the MQL Command...
		
		   	String sMQLCommand = "notice $1";
		   	// The MQL notice command shows the text to the current user.
		   	MqlUtil.mqlCommand(context, sMQLCommand, new String[] { sNotice });
    	}catch(Exception e){
    		_log.catching(e);
    	}
   }

    /**
     * Adds ".properties", confirms the page with ListPage, and loads its content into a Properties
     * object; returns null when the page is missing or cannot be read. Properties.load on a byte
     * stream decodes as ISO 8859-1.
     */
    private Properties PageExists( Context context, String stPageName )
	{
		Properties	propFile = new Properties();
		
		stPageName = stPageName.concat( ".properties" );
    	
    	if ( ListPage( context, stPageName ) == true ){
		       	String sPageContent = "print page $1 select content dump";
		      	try {
					String[] lcArgs = new String[] {stPageName};
		         	String sContent = MqlUtil.mqlCommand(context, sPageContent,lcArgs).trim();
		         	propFile.load (new ByteArrayInputStream(sContent.getBytes())) ;
		       		return ( propFile );
		      	} catch ( Exception e ) {
		      		_log.catching(e);
		        	return ( null );
		     	}
    	
    	} else {
    		return ( null );
	    }
	}
    
	/**
	 * "list page" echoes the name of a matching page; only an exact match counts, so an empty or
	 * different answer, or any MQL error, gives false.
	 */
	private boolean ListPage( Context context, String stPageName )
		{
	   		boolean	bPageRet  = false;
	    	String		sResult;
	    	String 		sMQLCommand ="";
			String[] 		lcArgs  ;
	    	
			try{
				sMQLCommand = "list page $1";
				lcArgs = new String[] { stPageName};
				sResult		= MqlUtil.mqlCommand(context, sMQLCommand,lcArgs).trim();
				// Let's compare the result to be sure that it is the correct page.
				if (sResult == null){
					bPageRet = false;
				}else if(stPageName.equals(sResult.trim()) == false){
					bPageRet=false;
				}else{
		       		bPageRet = true;
				}
	    	}catch(Exception e){
	    		_log.catching(e);
	       		bPageRet = false;	    	                     
	    	}    
	    	    	
	    	return ( bPageRet ) ;
	}

	/**
	 * Returns the comma-separated states a child must not still be in for the target state, e.g.
	 * EC Part to Approved gives "Preliminary,Review,Obsolete". Every policy other than EC Part
	 * uses the second table; an unlisted state gives "".
	 */
	private String getStateOrder(String sPolicy, String sState){

		if(sPolicy.equals("EC Part")){
    		if(sState.equals("Review")){
    			return("Preliminary,Obsolete");
    		}else if(sState.equals("Approved")){
    			return("Preliminary,Review,Obsolete");
    		}else if(sState.equals("Release")){
    			return("Preliminary,Review,Approved,Obsolete");
    		}else if(sState.equals("Obsolete")){
    			return("Preliminary,Review,Approved,Release");
    		}else{
    			return("");    			
    		}			
		}else{
    		if(sState.equals("IN_WORK")){
    			return("REMOVED,PRIVATE,OBSOLETE");
    		}else if(sState.equals("FROZEN")){
    			return("REMOVED,PRIVATE,IN_WORK,OBSOLETE");
    		}else if(sState.equals("RELEASED")){
    			return("REMOVED,PRIVATE,IN_WORK,FROZEN,OBSOLETE");
    		}else if(sState.equals("OBSOLETE")){
    			return("REMOVED,PRIVATE,IN_WORK,FROZEN,RELEASED");
    		}else{
    			return("");    			
    		}
		}
	}
	
	  /**
	   * True for the user named "User Agent" or for a person whose system flag reads TRUE; an MQL
	   * error gives false, so the checks then run.
	   */
	  private boolean isUserAgentOrSystem(Context context)
	  {
			try
			{
			    if( context.getUser().equalsIgnoreCase("User Agent") )
			    {
			      _log.debug("User Agent is the current user");
			      return true;
			    }
			    String integrationAdmPropStr = MqlUtil.mqlCommand( context, "list person $1 select $2 dump;", new String[] {context.getUser(), "system" }); 
					if( integrationAdmPropStr.equalsIgnoreCase("TRUE")) 
					{
						_log.debug("Current user has System privileges");
				      return true;
				    };
			    
			} catch (MatrixException e)
			{
				_log.catching(e);
		    }
			return false;
	  }
	  
	  private boolean controlIsRevoked( Context context , String sBuId )
	  {
		  
		  boolean bRevoked = false ;

		  try
		  {		    	
			  // Lists the object's interface names and all their ancestors as one pipe-separated
			  // line; duplicates are removed below.
			  String sInterfaces = MqlUtil.mqlCommand( context, "print bus $1 select $2 $3 dump $4", new String[] {sBuId, "interface.name", "interface.allparents", "|" } ).trim();
			  
			  if(null == sInterfaces || "".equals( sInterfaces ) )
			  {
				  return bRevoked; 
			  }
			  else
			  {
				  List<String> lstUniqueInterfaces = new ArrayList<String>( Arrays.asList( Arrays.stream( sInterfaces.split( "\\|" ) ).distinct().toArray( String[]::new ) ) ) ;
				
				  for(int i = 0; i < lstUniqueInterfaces.size() && !bRevoked ; i++ )
				  {
					  // Looks for "PromotionChecks_<interface>_extension_revoke.properties"; the
					  // loop stops at the first one found.
					  if( ListPage( context, "PromotionChecks_" + lstUniqueInterfaces.get( i ) + "_extension_revoke.properties" ) )
					  {
						  bRevoked = true ;
					  }
				  }
				  
				  return bRevoked ;
			  }
		  }
		  catch( Exception e )
		  {
			  _log.catching( e );
			  // Any failure means no revoke, so the checks still run.
			  return false ;
		  }		  
	  }
    
}
