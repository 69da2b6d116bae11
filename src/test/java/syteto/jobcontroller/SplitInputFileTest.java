/*
 * Checks how SplitInputFile divides a text file among cluster members. Lines starting with the
 * comment tag are dropped, the rest is cut into contiguous shares proportional to each member's
 * users, and each kept line keeps its 1-based number in the input.
 */
package syteto.jobcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentClusterDataMember;

public class SplitInputFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the content to a fresh temp file and builds members numbered from 1 with the given
     * user counts.
     */
    private SplitInputFile split (String _content, String _tag, int... _users) throws Exception
    {
        File f = tmp.newFile();
        Files.writeString (f.toPath(), _content);
        ExecAgentClusterDataMember[] m = new ExecAgentClusterDataMember[_users.length];
        for (int i = 0; i < m.length; i++)
            m[i] = new ExecAgentClusterDataMember (i + 1, _users[i]);
        return new SplitInputFile (f, _tag, new ExecAgentClusterData ("c", m));
    }

    @Test
    public void commentLinesAreLeftOutAndLinesKeepTheirInputNumbers() throws Exception
    {
        // Only lines beginning with "#" go; " #x" starts with a space and stays.
        SplitInputFile s = split ("#h\na\n #x\n#c\nb\n", "#", 1);
        assertEquals (Arrays.asList ("a", " #x", "b"), s.getSplit (0));
        assertEquals (Arrays.asList (2, 3, 5), s.getSplitInputLineNumbers (0));
        // no tag or an empty tag keeps every line
        assertArrayEquals (new int[] {5}, split ("#h\na\n #x\n#c\nb\n", "", 1).getSplitLineCounts());
        assertArrayEquals (new int[] {5}, split ("#h\na\n #x\n#c\nb\n", null, 1).getSplitLineCounts());
    }

    @Test
    public void sharesAreContiguousAndProportionalToTheUsers() throws Exception
    {
        // 9 lines over 2+0+1 users: 9*2/3 = 6, 0 and 3 lines, so a member without users gets none.
        SplitInputFile s = split ("1\n2\n3\n4\n5\n6\n7\n8\n9\n", null, 2, 0, 1);
        assertArrayEquals (new int[] {6, 0, 3}, s.getSplitLineCounts());
        assertEquals (Arrays.asList ("7", "8", "9"), s.getSplit (2));
        assertEquals (Arrays.asList (7, 8, 9), s.getSplitInputLineNumbers (2));
    }

    @Test
    public void remaindersGoToLaterMembers() throws Exception
    {
        // 10 lines over three equal members: 3 each, and the leftover line goes to the last
        // member.
        assertArrayEquals (new int[] {3, 3, 4}, split ("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n", null, 1, 1, 1).getSplitLineCounts());
        // too few lines: the first member has users and no lines
        SplitInputFile s = split ("#\na\nb\n", "#", 1, 1, 1);
        // After dropping "#" two lines remain for three members.
        assertArrayEquals (new int[] {0, 1, 1}, s.getSplitLineCounts());
        assertEquals (Arrays.asList (3), s.getSplitInputLineNumbers (2));
    }
}
