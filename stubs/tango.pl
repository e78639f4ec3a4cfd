#!/usr/bin/perl
# Stand-in for TANGO ("tango_linux.exe"), the outside GO / annotation enrichment program, which is
# not part of this project. It tests each gene set against each class with the hypergeometric tail
# and a Bonferroni correction instead of TANGO's bootstrap.
#
# TangoAnalyzer (edu.mitetix.compbio.annot.tango) runs `./tango_linux.exe <params>` in its working
# folder (link this file there under that name), <params> being an INI file of
#   [Tables] varob        index<TAB>name<TAB>identifier, one line per gene
#            goclskey     classIndex<TAB>classId<TAB>className<TAB>geneCount
#            clsassoc     classIndex<TAB>geneIndex (a varob index)
#            GoTypeTab    classId<TAB>P|F|U|NA
#            ChipOrfs     the background, one identifier a line
#            SetsOrfs     identifier<TAB>setNumber (from 1)
#            AnnotReport  the report to write
#   [Goat]   MinClsSize, MaxClsSize, MinClsInter, MaxPvToRep; BootstrapNum and FilterRedPVThres are
#            not used (no bootstrap, no filtering of redundant classes)
# Within the background (N genes), a class of K genes is tested when MinClsSize <= K <= MaxClsSize;
# for a set of n genes sharing k >= MinClsInter genes with it, p = P(X >= k), X hypergeometric, and
# the corrected p is p times the number of classes tested (at most 1). Rows whose corrected p is at
# most MaxPvToRep go to AnnotReport, tab-separated:
#   setNumber  className  log10(p)  log10(corrected p)  K  k  classId  type
# Exit 0 on success; on failure a message goes to stderr and the exit status is 1.
use strict;
use warnings;

sub fail { print STDERR "tango stand-in: $_[0]\n"; exit 1; }
sub lines {
	my ($f) = @_;
	open(my $in, '<', $f) or fail("cannot read $f");
	my @lines = grep { /\S/ } map { s/[\r\n]+$//r } <$in>;
	close($in);
	return @lines;
}
sub rows { return map { [split /\t/] } lines(@_); }
my @lf = (0);
sub lf { my ($n) = @_; push @lf, $lf[-1] + log(scalar @lf) while @lf <= $n; return $lf[$n]; }
sub lc2 { my ($n, $k) = @_; return lf($n) - lf($k) - lf($n - $k); }
# natural log of P(X >= k) for X hypergeometric: n draws from N holding K marked
sub logTail {
	my ($N, $K, $n, $k) = @_;
	my $hi = $K < $n ? $K : $n;
	my @t = map { lc2($K, $_) + lc2($N - $K, $n - $_) - lc2($N, $n) } grep { $n - $_ <= $N - $K } $k .. $hi;
	my $max = (sort { $b <=> $a } @t)[0];
	my $sum = 0;
	$sum += exp($_ - $max) for @t;
	return $max + log($sum);
}

fail("usage: tango_linux.exe <params file>") unless @ARGV == 1;
my (%p, $sec);
for my $line (lines($ARGV[0])) {
	if ($line =~ /^\s*\[(.+)\]\s*$/) { $sec = $1; next; }
	$p{"$sec.$1"} = $2 if $line =~ /^\s*([^=]+?)\s*=\s*(.*?)\s*$/;
}
print STDERR "tango stand-in: reading $ARGV[0]\n";

my %bg = map { $_->[0] => 1 } rows($p{'Tables.ChipOrfs'});
my $N = keys %bg;
my %gene = map { $_->[0] => $_->[2] } rows($p{'Tables.varob'});
my (%id, %name);
for (rows($p{'Tables.goclskey'})) { $id{$_->[0]} = $_->[1]; $name{$_->[0]} = ($_->[2] // '') ne '' ? $_->[2] : $_->[1]; }
my %type = map { $_->[0] => $_->[1] } rows($p{'Tables.GoTypeTab'});
my %cls;
for (rows($p{'Tables.clsassoc'})) {
	my $g = $gene{$_->[1]};
	$cls{$_->[0]}{$g} = 1 if defined $g && $bg{$g};
}
my %sets;
for (rows($p{'Tables.SetsOrfs'})) { $sets{$_->[1]}{$_->[0]} = 1 if $bg{$_->[0]}; }

my @tested = grep { my $K = keys %{$cls{$_}}; $K >= $p{'Goat.MinClsSize'} && $K <= $p{'Goat.MaxClsSize'} } sort { $a <=> $b } keys %cls;
my $m = @tested;
my @out;
for my $s (sort { $a <=> $b } keys %sets) {
	my $n = keys %{$sets{$s}};
	for my $c (@tested) {
		my $K = keys %{$cls{$c}};
		my $k = grep { $cls{$c}{$_} } keys %{$sets{$s}};
		next if $k < $p{'Goat.MinClsInter'};
		my $lp = logTail($N, $K, $n, $k);
		my $lcp = $lp + log($m) < 0 ? $lp + log($m) : 0;
		next if exp($lcp) > $p{'Goat.MaxPvToRep'};
		push @out, [$s, $lp, sprintf("%d\t%s\t%.6f\t%.6f\t%d\t%d\t%s\t%s\n", $s, $name{$c}, $lp / log(10),
			$lcp / log(10), $K, $k, $id{$c}, $type{$id{$c}} // 'NA')];
	}
}
open(my $rep, '>', $p{'Tables.AnnotReport'}) or fail("cannot write $p{'Tables.AnnotReport'}");
print $rep map { $_->[2] } sort { $a->[0] <=> $b->[0] || $a->[1] <=> $b->[1] } @out;
close($rep);
print "tango stand-in: " . scalar(@out) . " enriched set/class pairs of " . scalar(keys %sets) . " sets and $m classes\n";
exit 0;
