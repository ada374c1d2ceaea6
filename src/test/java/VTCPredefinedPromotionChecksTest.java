/*
 * Drives VTCPredefinedPromotionChecks_mxJPO end to end over an in-memory Properties database. Each
 * test builds the database text from BASE plus extra lines, among them PromotionChecks pages made
 * by page and child objects made by child. It then promotes object 1 from IN_WORK through promote
 * and asserts the returned code and, through notices, the messages the context collected. The stub
 * Context and MqlUtil answer every query from that text, so each object, type, page and relation a
 * case needs is one property line. The fields user, role and autoExecution choose who promotes,
 * and promote reads them at each call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Properties;

import matrix.db.Context;

import org.junit.Test;

/** Promotes object 1 (VPMReference "Bike" A, IN_WORK) as the server does, over a small database. */
public class VTCPredefinedPromotionChecksTest
{
    /**
     * The database every test starts from: VTC_Part derives from VPMReference, which derives from
     * the abstract PLMEntity, and object 1 is a VPMReference named Bike at revision A in IN_WORK,
     * whose project family is CommonTeam. The trailing empty string makes the text end in a
     * newline, so the lines promote appends each start on their own line.
     */
    private static final String BASE = String.join("\n",
        "type.PLMEntity.abstract=TRUE", "type.VPMReference.derived=PLMEntity", "type.VTC_Part.derived=VPMReference",
        "type.VPMInstance.derived=PLMInstance", "attribute.PLMEntity.V_description.type=string",
        "bus.1.type=VPMReference", "bus.1.name=n1", "bus.1.revision=A", "bus.1.policy=VPLM_SMB_Definition",
        "bus.1.current=IN_WORK", "bus.1.project=Common", "bus.1.attribute[PLMEntity.V_Name]=Bike",
        "project.Common.property[FAMILY]=CommonTeam", "");

    /**
     * JUnit makes a new instance for each test, so these start over in every test but keep any
     * change made earlier in the same test; autoExecution stays null unless a test sets it.
     */
    private String user = "designer", role = "ctx::VPLMViewer", autoExecution;
    private Context context;

    private static String page(String name, String... lines)
    {
        // Joins the page's lines with a backslash-n escape, which Properties.load turns back into
        // newlines, so a whole page fits in one property; page("Part", "A=1", "B=2") stores the
        // content A=1, newline, B=2 under page.PromotionChecks_Part.properties.
        return "page.PromotionChecks_" + name + ".properties=" + String.join("\\n", lines);
    }

    /** Object 2, a child of object 1 through a VPMInstance, in the given type, policy and state. */
    private static String child(String type, String policy, String current)
    {
        // Relation 10 runs from object 1 to object 2, which is the link the stub's expand bus
        // finds by matching a rel.<id>.from value to the parent's id.
        return String.join("\n", "rel.10.type=VPMInstance", "rel.10.from=1", "rel.10.to=2", "bus.2.type=" + type,
            "bus.2.name=n2", "bus.2.revision=A", "bus.2.policy=" + policy, "bus.2.current=" + current);
    }

    private int promote(String next, String... lines) throws Exception
    {
        Properties database = new Properties();
        // Properties.load keeps the last value it reads for a key, so an added line such as
        // bus.1.type=VTC_Part replaces the type that BASE set.
        database.load(new StringReader(BASE + String.join("\n", lines)));
        // A fresh Context for each call means that notices() afterwards returns only the messages
        // from this promotion.
        context = new Context(database, user, role);
        context.setCustomData("VPLMInteg-DuringCaAutoExecution", autoExecution);
        // The object id, its current state and the state it is being promoted to.
        String[] args = { "1", "IN_WORK", next };
        return new VTCPredefinedPromotionChecks_mxJPO(context, args).MainEntryPromotionChecks(context, args);
    }

    private String notices()
    {
        return String.join("\n", context.getNotices());
    }

    @Test
    public void inconditionalRejectNamesTheObject() throws Exception
    {
        // A result of 1 means the promotion is refused and 0 means it passes; the notice names the
        // object by its V_Name and revision.
        assertEquals(1, promote("FROZEN", page("VPMReference", "NbrOfChecks=1", "Check1=InconditionalReject")));
        assertEquals("Bike A cannot be promoted: this transition is always refused.", notices());
    }

    @Test
    public void roleChecksRejectTheirRoleOnly() throws Exception
    {
        String checks = page("VPMReference", "NbrOfChecks=3", "Check1=RejectOnExperimenter", "Check2=RejectOnCreator", "Check3=RejectOnLeader");
        // Each role is refused only by its own check, and a viewer passes all three.
        for (String[] expected : new String[][] { { "ctx::VPLMExperimenter.Co", "an experimenter" },
                { "ctx::VPLMCreator.Co", "a creator" }, { "ctx::VPLMProjectLeader.Co", "a project leader" } }) {
            role = expected[0];
            assertEquals(1, promote("FROZEN", checks));
            assertEquals("Bike A cannot be promoted by " + expected[1] + ".", notices());
        }
        role = "ctx::VPLMViewer.Co";
        assertEquals(0, promote("FROZEN", checks));
    }

    @Test
    public void standardDataRejectsOnTheProjectFamily() throws Exception
    {
        String checks = page("VPMReference", "NbrOfChecks=1", "Check1=RejectOnStandardData");
        assertEquals(0, promote("FROZEN", checks));
        // Only the project family changes, from CommonTeam to StandardTeam, and the result goes
        // from 0 to 1.
        assertEquals(1, promote("FROZEN", checks, "project.Common.property[FAMILY]=StandardTeam"));
        assertTrue(notices().startsWith("Bike A is standard data"));
    }

    @Test
    public void commonlyGovernedChildMustReachTheNextState() throws Exception
    {
        String checks = page("VPMReference", "NbrOfChecks=1", "Check1=RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState");
        assertEquals(1, promote("FROZEN", checks, child("VPMReference", "VPLM_SMB_Definition", "IN_WORK")));
        assertTrue(notices().contains("a child under the same policy has not reached the target state"));
        assertEquals(0, promote("FROZEN", checks, child("VPMReference", "VPLM_SMB_Definition", "RELEASED")));
        // A child marked TRUE in V_isMandatory is expected to be left out, so the same IN_WORK
        // child no longer blocks the promotion.
        assertEquals(0, promote("FROZEN", checks, child("VPMReference", "VPLM_SMB_Definition", "IN_WORK"),
            "bus.2.attribute[LPAbstractRepReference.V_isMandatory]=TRUE"));
    }

    @Test
    public void structuredChildCheckLooksAtTheChildTypeOnly() throws Exception
    {
        String checks = page("VPMReference", "NbrOfChecks=1",
            "Check1=RejectIfAnyOfTheCommonlyGovernedStructuredChildNotOnTargetState", "ChildType1=VTC_Part");
        assertEquals(1, promote("FROZEN", checks, child("VTC_Part", "VPLM_SMB_Definition", "IN_WORK")));
        assertTrue(notices().contains("a child of the checked type"));
        // The same IN_WORK child passes once its type is not the ChildType1 named on the page.
        assertEquals(0, promote("FROZEN", checks, child("VPMReference", "VPLM_SMB_Definition", "IN_WORK")));
    }

    @Test
    public void attributeMustBeValuated() throws Exception
    {
        String checks = page("VPMReference", "NbrOfChecks=1", "Check1=RejectIfAttributeNotValuated", "AttName1=PLMEntity.V_description");
        // An empty value counts as not valuated, and the notice gives the attribute as Description
        // rather than PLMEntity.V_description.
        assertEquals(1, promote("FROZEN", checks, "bus.1.attribute[PLMEntity.V_description]="));
        assertEquals("Bike A cannot be promoted: the attribute Description has no value.", notices());
        assertEquals(0, promote("FROZEN", checks, "bus.1.attribute[PLMEntity.V_description]=Set"));
    }

    @Test
    public void transitionSelectsTheChecks() throws Exception
    {
        assertEquals(0, promote("FROZEN", page("VPMReference", "NbrOfChecks=1", "Check1=InconditionalReject", "Transition1=FROZEN+RELEASED")));
        // Transition1 joins the current and next states with +; only IN_WORK+FROZEN matches this
        // promotion, so with FROZEN+RELEASED the unconditional reject never runs.
        assertEquals(1, promote("FROZEN", page("VPMReference", "NbrOfChecks=1", "Check1=InconditionalReject", "Transition1=IN_WORK+FROZEN")));
        assertEquals(1, promote("FROZEN", page("VPMReference", "NbrOfChecks=1", "Check1=RejectOnLeader", "Transition1=FROZEN")));
    }

    @Test
    public void revokePagesLetThePromotionPass() throws Exception
    {
        String checks = page("VPMReference", "NbrOfChecks=1", "Check1=InconditionalReject");
        // An empty revoke page, either for the object's type or for the parent of an interface the
        // object carries, lets the promotion pass despite the unconditional reject.
        assertEquals(0, promote("FROZEN", checks, page("VPMReference_revoke", "")));
        assertEquals(0, promote("FROZEN", checks, "bus.1.interface=XExt", "interface.XExt.derived=XBase",
            page("XBase_extension_revoke", "")));
    }

    @Test
    public void typeWalkFindsTheFirstPageAbove() throws Exception
    {
        String checks = page("PLMEntity", "NbrOfChecks=1", "Check1=InconditionalReject");
        assertEquals(1, promote("FROZEN", checks, "bus.1.type=VTC_Part"));
        // VTC_Part, then VPMReference and PLMEntity, both abstract outside a custom package
        assertEquals(0, promote("FROZEN", checks, "bus.1.type=VTC_Part", "type.VPMReference.abstract=TRUE"));
        assertEquals(1, promote("FROZEN", checks, "bus.1.type=VTC_Part", "type.VPMReference.abstract=TRUE",
            "type.PLMEntity.package.custom=TRUE"));
        // With no page at all, the promotion passes.
        assertEquals(0, promote("FROZEN"));
    }

    @Test
    public void pageInErrorRejects() throws Exception
    {
        assertEquals(1, promote("FROZEN", page("VPMReference", "Check1=RejectOnLeader")));
        assertEquals(1, promote("FROZEN", page("VPMReference", "NbrOfChecks=1", "Check1=NoSuchCheck")));
        assertEquals(1, promote("FROZEN", page("VPMReference", "NbrOfChecks=1", "Check1=RejectOnLeader", "AttName1=")));
        // Each promote makes a new context, so this checks only the last case, which is refused
        // without sending any notice.
        assertEquals("", notices());
    }

    @Test
    public void userAgentAndSystemUsersSkipTheChecksButDuringAutoExecution() throws Exception
    {
        String checks = page("VPMReference", "NbrOfChecks=2", "Check1=InconditionalReject", "Check2=RejectOnLeader");
        user = "User Agent";
        assertEquals(0, promote("FROZEN", checks));
        user = "admin";
        // A person marked as system is skipped in the same way as User Agent.
        assertEquals(0, promote("FROZEN", checks, "person.admin.system=TRUE"));
        autoExecution = "TRUE";
        // From here on, autoExecution stays TRUE for the rest of this test; the viewer still gets
        // 0, and a project leader gets 1 with only the leader notice.
        assertEquals(0, promote("FROZEN", checks, "person.admin.system=TRUE"));
        role = "ctx::VPLMProjectLeader.Co";
        assertEquals(1, promote("FROZEN", checks, "person.admin.system=TRUE"));
        assertEquals("Bike A cannot be promoted by a project leader.", notices());
    }

    @Test
    public void childChecksKnowThePolicyStateOrder() throws Exception
    {
        String checks = page("VPMReference", "NbrOfChecks=1", "Check1=RejectIfAnyOfTheCommonlyGovernedChildNotOnTargetState");
        // The test expects a next state of DONE to be reported as not supported and refused.
        assertEquals(1, promote("DONE", checks, child("VPMReference", "VPLM_SMB_Definition", "IN_WORK")));
        assertTrue(notices().contains("is not supported"));
        // Under the EC Part policy, a Preliminary child is expected to fall short of Review, the
        // state object 1 is promoted to.
        assertEquals(1, promote("Review", checks, "bus.1.policy=EC Part", child("VPMReference", "EC Part", "Preliminary")));
        assertTrue(notices().contains("has not reached the target state"));
    }

    @Test
    public void objectOutsidePLMEntityIsNamedByTitleOrName() throws Exception
    {
        String checks = page("Part", "NbrOfChecks=1", "Check1=InconditionalReject");
        // Outside PLMEntity, the object is named by its Title attribute, or by its name n1 when it
        // has no Title.
        promote("FROZEN", checks, "bus.1.type=Part", "bus.1.attribute[Title]=Bracket");
        assertTrue(notices().startsWith("Bracket A "));
        promote("FROZEN", checks, "bus.1.type=Part");
        assertTrue(notices().startsWith("n1 A "));
    }
}
