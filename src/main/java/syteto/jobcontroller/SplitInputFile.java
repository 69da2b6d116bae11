package syteto.jobcontroller;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentClusterDataMember;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The split of an input file across the members of a cluster: lines that start with the comment
 * tag (when one is given) are left out, the other lines go to the members in order, each a
 * contiguous share in proportion to its concurrent users. Each kept line keeps its input line
 * number (1-based).
 */
public class SplitInputFile implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Vector[] splits;
    private Vector[] inputLineNumbers;

    public SplitInputFile (File _inputFile, String _lineCommentTag, ExecAgentClusterData _cluster) throws IOException
    {
        Vector lines = new Vector();
        Vector lineNumbers = new Vector();
        // no file name, or no file that can be read: a split with no lines, which the page shows as each member's error
        if ((_inputFile != null) && _inputFile.isFile() && _inputFile.canRead()) {
            try (BufferedReader in = new BufferedReader (new FileReader (_inputFile, StandardCharsets.UTF_8))) {
                String line;
                for (int lineNr = 1; (line = in.readLine()) != null; lineNr++) {
                    if ((_lineCommentTag != null) && (_lineCommentTag.length() > 0) && line.startsWith (_lineCommentTag))
                        continue;
                    lines.addElement (line);
                    lineNumbers.addElement (Integer.valueOf (lineNr));
                }
            }
        }
        ExecAgentClusterDataMember[] members = _cluster.getMembers();
        long totalUsers = 0;
        for (int i = 0; i < members.length; i++)
            totalUsers += members[i].getConcurrentUsers();
        this.splits = new Vector[members.length];
        this.inputLineNumbers = new Vector[members.length];
        long users = 0;
        int start = 0;
        for (int i = 0; i < members.length; i++) {
            users += members[i].getConcurrentUsers();
            // a share ends at floor(lines * users so far / all users): remainders go to later members, the last ends at the last line
            int end = (int) (lines.size() * users / totalUsers);
            this.splits[i] = new Vector (lines.subList (start, end));
            this.inputLineNumbers[i] = new Vector (lineNumbers.subList (start, end));
            start = end;
        }
    }

    /**
     * @return the number of lines of each member, in member order
     */
    public int[] getSplitLineCounts()
    {
        int[] counts = new int[this.splits.length];
        for (int i = 0; i < counts.length; i++)
            counts[i] = this.splits[i].size();
        return counts;
    }

    /**
     * @return the lines (String) of the member at this index
     */
    public Vector getSplit (int _idx)
    {
        return this.splits[_idx];
    }

    /**
     * @return the input line numbers (Integer) of the member's lines
     */
    public Vector getSplitInputLineNumbers (int _idx)
    {
        return this.inputLineNumbers[_idx];
    }
}
