/*
 * Tests MalTransInner.checkKsql, which checks a KSQL script against the column types of the scm
 * route and gives back "" when the script passes or the collected messages, each ended by a line
 * separator. It also checks that generateSQL exports rows with their texts in a form the checker
 * accepts again. MalPreInsDataScriptBuilder is tested for a field list with an alias.
 */
package kd.scm.mal.formplugin.sqlscipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.db.DBRoute;

import kd.scm.mal.MalTestCase;

public class MalTransInnerTest extends MalTestCase {

    private static String check(String sql) {
        return MalTransInner.checkKsql("scm", sql);
    }

    @Test
    public void blankOrWellTypedScriptsPass() {
        assertEquals("", check("  "));
        // The script mixes a block comment, an N-prefixed text with a doubled quote, NULL for a
        // time column, a blank char value, a negative key and a trailing line comment; a column
        // unknown to the table is not reported.
        assertEquals("", check("/* row */ DELETE FROM t_bd_material WHERE fid = 3101 and fnumber = 'a';\n"
                + "INSERT INTO t_bd_material(fid,fnumber,fcreatetime,fenablepur) VALUES (2079877852660006912,N'It''s',NULL,' ');\n"
                + "INSERT INTO t_bd_material(FID,FNUMBER,fconverrate) VALUES (-1,'b',12.5000000000); -- unknown column passes"));
    }

    @Test
    public void insertGuardedByIfIsCheckedToo() {
        // The INSERT inside an IF NOT EXISTS is checked like a plain one: 1.5 is not an integer
        // key and 'x' is not a time.
        String msg = check("IF NOT EXISTS (SELECT 1 FROM t_bd_material WHERE fid = 1) INSERT INTO t_bd_material(fid,fcreatetime) VALUES (1.5,'x');");
        assertEquals("please check ‘fid’ dataType" + System.lineSeparator()
                + "please check ‘fcreatetime’ time value" + System.lineSeparator(), msg);
    }

    @Test
    public void charColumnsRejectNullAndEmptyText() {
        String sep = System.lineSeparator();
        // NULL in a char column gives two messages, the second beginning with a space; an empty
        // text gives only the second.
        assertEquals("please check ‘fnumber’ char value" + sep + " please check ‘fnumber’ char value is null or ''" + sep,
                check("INSERT INTO t_bd_material(fid,fnumber) VALUES (1,NULL);"));
        assertEquals(" please check ‘fnumber’ char value is null or ''" + sep,
                check("INSERT INTO t_bd_material(fid,fnumber) VALUES (1,'');"));
    }

    @Test
    public void syntaxAndShapeErrorsAreReported() {
        assertEquals("KSQL syntax error at line 2: expected VALUES but found 'VALUE'",
                check("DELETE FROM t_bd_material WHERE fid = 1;\nINSERT INTO t_bd_material(fid) VALUE (1);"));
        assertTrue(check("INSERT INTO t_bd_material(fid) VALUES ({ts'01.02.2024'});").contains("expected a date-time"));
        assertTrue(check("UPDATE t_bd_material SET fnumber = 'a';").contains("expected DELETE, INSERT or IF"));
        // Fewer values than columns is reported as out of bounds.
        assertTrue(check("INSERT INTO t_bd_material(fid,fnumber) VALUES (1);").contains("out of bounds"));
    }

    @Test
    public void noChosenRowsExportsEveryRowWithItsTexts() {
        // An empty key array exports every row, with the texts of each row included, such as a
        // material's name.
        String sql = MalTransInner.generateSQL("bd_material", new String[0]);
        assertTrue(sql, sql.contains("'MAT-3103'") && sql.contains("'碳粉盒'"));
    }

    @Test
    public void generatedTextRoundTripsThroughTheChecker() {
        // A name with a quote and an empty number show how generateSQL writes them: the quote
        // doubled and the empty char as a blank, which the checker accepts where '' would be
        // refused.
        run("sql update t_bd_material_l set fname = 'O''Brien' where fid = 3101", "sql update t_bd_material set fnumber = '' where fid = 3101");
        String sql = MalTransInner.generateSQL("bd_material", new String[] {"3101"});
        assertTrue(sql, sql.contains("'O''Brien'") && sql.contains("' '"));
        assertEquals("", check(sql));
    }

    @Test
    public void aliasedFieldListKeepsItsAlias() {
        // The field list aliases fnumber to itself; the generated insert must still carry the
        // row's number MAT-3103.
        Object sql = new MalPreInsDataScriptBuilder().genInsertSQLScript(DBRoute.of("scm"), "t_bd_material",
                "fid, fnumber as fnumber", "fid = 3103", null, null).get("sql");
        assertTrue(String.valueOf(sql), String.valueOf(sql).contains("'MAT-3103'"));
    }
}
