#!/usr/bin/env perl
# Stand-in for ANNOVAR's annotate_variation.pl, which cannot be had here. It does only the gene
# annotation that Cassandra's Annovar and AnnovarIndel sources run (-geneanno), on UCSC refGene
# tables and transcript FASTA files, and writes the output files those sources read.
use strict;
use warnings;

my $USAGE = "Usage: annotate_variation.pl [-geneanno] --dbtype DB -buildver BUILD queryfile dbdir\n"
	. "Stand-in annotate_variation.pl Version 1.0\n";
if (!@ARGV) {
	print $USAGE;
	exit 0;
}

my ($dbtype, $buildver, @rest);
while (@ARGV) {
	my $arg = shift @ARGV;
	if ($arg eq '-geneanno' || $arg eq '--geneanno') {
		next;
	} elsif ($arg eq '--dbtype' || $arg eq '-dbtype') {
		$dbtype = shift @ARGV;
	} elsif ($arg eq '-buildver' || $arg eq '--buildver') {
		$buildver = shift @ARGV;
	} elsif ($arg =~ /^-/) {
		die "Error: option $arg is not supported by this stand-in\n$USAGE";
	} else {
		push @rest, $arg;
	}
}
die "Error: a query file, a database directory, --dbtype and -buildver are needed\n$USAGE"
	unless @rest == 2 && defined $dbtype && defined $buildver;
my ($queryfile, $dbdir) = @rest;

my %CODON = (
	TTT => 'F', TTC => 'F', TTA => 'L', TTG => 'L', CTT => 'L', CTC => 'L', CTA => 'L', CTG => 'L',
	ATT => 'I', ATC => 'I', ATA => 'I', ATG => 'M', GTT => 'V', GTC => 'V', GTA => 'V', GTG => 'V',
	TCT => 'S', TCC => 'S', TCA => 'S', TCG => 'S', CCT => 'P', CCC => 'P', CCA => 'P', CCG => 'P',
	ACT => 'T', ACC => 'T', ACA => 'T', ACG => 'T', GCT => 'A', GCC => 'A', GCA => 'A', GCG => 'A',
	TAT => 'Y', TAC => 'Y', TAA => 'X', TAG => 'X', CAT => 'H', CAC => 'H', CAA => 'Q', CAG => 'Q',
	AAT => 'N', AAC => 'N', AAA => 'K', AAG => 'K', GAT => 'D', GAC => 'D', GAA => 'E', GAG => 'E',
	TGT => 'C', TGC => 'C', TGA => 'X', TGG => 'W', CGT => 'R', CGC => 'R', CGA => 'R', CGG => 'R',
	AGT => 'S', AGC => 'S', AGA => 'R', AGG => 'R', GGT => 'G', GGC => 'G', GGA => 'G', GGG => 'G',
);
# Levels by precedence; two names on one level are written together when both apply.
my @LEVELS = (['exonic', 'splicing'], ['ncRNA_exonic'], ['ncRNA_splicing'], ['ncRNA_intronic'],
	['UTR5', 'UTR3'], ['intronic'], ['upstream', 'downstream']);
my $NEAR = 1000;

sub nochr { my $c = shift; $c =~ s/^chr//i; return $c; }

# Gene table: bin name chrom strand txStart txEnd cdsStart cdsEnd exonCount exonStarts exonEnds score name2
my $table = "$dbdir/${buildver}_$dbtype.txt";
open(my $gt, '<', $table) or die "Error: cannot read gene table $table\n";
my %genes;
while (<$gt>) {
	chomp;
	next if /^#/ || !/\S/;
	my @f = split /\t/;
	next if @f < 13;
	my @starts = grep { length } split /,/, $f[9];
	my @ends = grep { length } split /,/, $f[10];
	push @{ $genes{ nochr($f[2]) } }, { name => $f[1], strand => $f[3], txstart => $f[4], txend => $f[5],
		cdsstart => $f[6], cdsend => $f[7], starts => \@starts, ends => \@ends, gene => $f[12] };
}
close $gt;

my %mrna;
my $fasta = "$dbdir/${buildver}_${dbtype}Mrna.fa";
if (open(my $fa, '<', $fasta)) {
	my $name;
	while (<$fa>) {
		chomp;
		if (/^>(\S+)/) { $name = $1; $mrna{$name} = ''; }
		elsif (defined $name) { $mrna{$name} .= uc $_; }
	}
	close $fa;
}

# Exon number in the transcript's own orientation (1 = first exon transcribed).
sub exon_number {
	my ($t, $i) = @_;
	return $t->{strand} eq '-' ? @{ $t->{starts} } - $i : $i + 1;
}

# Position of a 1-based genomic base in the spliced transcript (0-based, own orientation).
sub mrna_offset {
	my ($t, $pos) = @_;
	my ($before, $total) = (0, 0);
	for my $i (0 .. $#{ $t->{starts} }) {
		my ($s, $e) = ($t->{starts}[$i], $t->{ends}[$i]);
		$before += ($pos > $e ? $e : $pos - 1) - $s if $pos > $s;
		$total += $e - $s;
	}
	return $t->{strand} eq '-' ? $total - 1 - $before : $before;
}

sub exonic_detail {
	my ($t, $start, $end, $ref, $alt, $exon) = @_;
	my $cdsfirst = $t->{strand} eq '-' ? $t->{cdsend} : $t->{cdsstart} + 1;
	my $cstart = $start < $t->{cdsstart} + 1 ? $t->{cdsstart} + 1 : $start;
	my $cpos = mrna_offset($t, $cstart) - mrna_offset($t, $cdsfirst);
	my $aapos = int($cpos / 3) + 1;
	my $prefix = "$t->{gene}:$t->{name}:exon$exon:";
	if ($ref eq '-' || $alt eq '-' || length($ref) != 1 || length($alt) != 1) {
		my $ins = $ref eq '-' ? length($alt) : 0;
		my $del = $alt eq '-' ? $end - $start + 1 : 0;
		if ($ref ne '-' && $alt ne '-') { $ins = length($alt); $del = length($ref); }
		my $frame = ($ins - $del) % 3 ? 'frameshift' : 'nonframeshift';
		my $kind = $ref eq '-' ? 'insertion' : $alt eq '-' ? 'deletion' : 'substitution';
		my $c = $ref eq '-' ? 'c.' . ($cpos + 1) . '_' . ($cpos + 2) . "ins$alt"
			: 'c.' . ($cpos + 1) . '_' . ($cpos + $del) . ($alt eq '-' ? 'del' : "delins$alt");
		my $p = "p.$aapos" . ($frame eq 'frameshift' ? 'fs' : ($kind eq 'insertion' ? 'delins' : 'del'));
		return ("$frame $kind", "$prefix$c:$p,");
	}
	my $seq = $mrna{ $t->{name} };
	return ('unknown', "${prefix}UNKNOWN,") unless defined $seq && length $seq;
	my $moff = mrna_offset($t, $start);
	my $cstartm = mrna_offset($t, $cdsfirst);
	my $frame = ($moff - $cstartm) % 3;
	my $codon = substr($seq, $moff - $frame, 3);
	my $base = $alt;
	$base =~ tr/ACGT/TGCA/ if $t->{strand} eq '-';
	my $newcodon = $codon;
	substr($newcodon, $frame, 1) = $base;
	my ($aa, $newaa) = ($CODON{$codon} // 'X', $CODON{$newcodon} // 'X');
	my $func = $aa eq $newaa ? 'synonymous SNV'
		: $newaa eq 'X' ? 'stopgain'
		: $aa eq 'X' ? 'stoploss'
		: 'nonsynonymous SNV';
	my $refbase = substr($codon, $frame, 1);
	return ($func, "${prefix}c.$refbase" . ($cpos + 1) . "$base:p.$aa$aapos$newaa,");
}

# Functions of one variant on one transcript, each with its gene text and, for exonic, the detail.
sub classify {
	my ($t, $start, $end, $ref, $alt) = @_;
	my %hit;
	my $coding = $t->{cdsstart} != $t->{cdsend};
	my ($txs, $txe) = ($t->{txstart} + 1, $t->{txend});
	if ($end < $txs || $start > $txe) {
		my $side = $end < $txs ? ($txs - $end <= $NEAR ? 'before' : '') : ($start - $txe <= $NEAR ? 'after' : '');
		return () unless $side;
		my $up = ($side eq 'before') == ($t->{strand} ne '-');
		return ($up ? 'upstream' : 'downstream', [$t->{gene}]);
	}
	my @s = @{ $t->{starts} };
	my @e = @{ $t->{ends} };
	my $inexon = 0;
	for my $i (0 .. $#s) {
		next unless $start <= $e[$i] && $end >= $s[$i] + 1;
		$inexon = 1;
		my $exon = exon_number($t, $i);
		if (!$coding) {
			$hit{ncRNA_exonic} = [$t->{gene}];
		} elsif ($start <= $t->{cdsend} && $end >= $t->{cdsstart} + 1) {
			my ($func, $detail) = exonic_detail($t, $start, $end, $ref, $alt, $exon);
			$hit{exonic} = [$t->{gene}, $func, $detail];
		} else {
			my $five = ($end <= $t->{cdsstart}) == ($t->{strand} ne '-');
			$hit{ $five ? 'UTR5' : 'UTR3' } = [$t->{gene}];
		}
	}
	for my $i (0 .. $#s - 1) {
		my ($ia, $ib) = ($e[$i] + 1, $s[$i + 1]);
		next unless $start <= $ib && $end >= $ia;
		my $near = ($start <= $ia + 1 && $end >= $ia) || ($start <= $ib && $end >= $ib - 1);
		if ($near) {
			my $exon = exon_number($t, ($start <= $ia + 1 && $end >= $ia) ? $i : $i + 1);
			$hit{ $coding ? 'splicing' : 'ncRNA_splicing' } = ["$t->{gene}($t->{name}:exon$exon:r.spl)"];
		} elsif (!$inexon) {
			$hit{ $coding ? 'intronic' : 'ncRNA_intronic' } = [$t->{gene}];
		}
	}
	return %hit;
}

sub join_unique {
	my %seen;
	return join(',', grep { !$seen{$_}++ } @_);
}

open(my $in, '<', $queryfile) or die "Error: cannot read query file $queryfile\n";
open(my $vf, '>', "$queryfile.variant_function") or die "Error: cannot write $queryfile.variant_function\n";
open(my $ef, '>', "$queryfile.exonic_variant_function") or die "Error: cannot write output\n";
open(my $bad, '>', "$queryfile.invalid_input") or die "Error: cannot write output\n";
my ($lines, $invalid) = (0, 0);
while (my $line = <$in>) {
	chomp $line;
	$lines++;
	my ($chrom, $start, $end, $ref, $alt) = split /\t/, $line;
	if (!defined $alt || $start !~ /^\d+$/ || $end !~ /^\d+$/ || $end < $start) {
		print $bad "$line\n";
		$invalid++;
		next;
	}
	my (%found, @exonic);
	my $list = $genes{ nochr($chrom) } || [];
	for my $t (@$list) {
		my %hit = classify($t, $start, $end, $ref, $alt);
		for my $func (keys %hit) {
			push @{ $found{$func} }, $hit{$func}[0];
			push @exonic, $hit{$func} if $func eq 'exonic';
		}
	}
	my ($func, $genes);
	for my $level (@LEVELS) {
		my @names = grep { $found{$_} } @$level;
		next unless @names;
		$func = join(';', @names);
		$genes = join(';', map { join_unique(@{ $found{$_} }) } @names);
		last;
	}
	if (!defined $func) {
		my ($left, $right, $ld, $rd);
		for my $t (@$list) {
			if ($t->{txend} < $start && (!defined $ld || $start - $t->{txend} < $ld)) {
				($left, $ld) = ($t->{gene}, $start - $t->{txend});
			}
			if ($t->{txstart} + 1 > $end && (!defined $rd || $t->{txstart} + 1 - $end < $rd)) {
				($right, $rd) = ($t->{gene}, $t->{txstart} + 1 - $end);
			}
		}
		$func = 'intergenic';
		$genes = join(',', map { defined $_->[0] ? "$_->[0](dist=$_->[1])" : 'NONE(dist=NONE)' }
			[$left, $ld], [$right, $rd]);
	}
	print $vf "$func\t$genes\t$line\n";
	if ($func =~ /^exonic/) {
		my %rank = ('frameshift' => 1, 'stopgain' => 2, 'stoploss' => 3, 'nonframeshift' => 4,
			'nonsynonymous' => 5, 'synonymous' => 6, 'unknown' => 7);
		my ($worst) = sort { ($rank{ (split / /, $a)[0] } // 9) <=> ($rank{ (split / /, $b)[0] } // 9) }
			map { $_->[1] } @exonic;
		print $ef "line$lines\t$worst\t" . join('', map { $_->[2] } @exonic) . "\t$line\n";
	}
}
close $_ for ($in, $vf, $ef, $bad);
open(my $log, '>', "$queryfile.log") or die "Error: cannot write $queryfile.log\n";
print $log "annotate_variation.pl stand-in: --dbtype $dbtype -buildver $buildver, gene table $table\n";
print $log "NOTICE: $lines query lines read, $invalid invalid, " . scalar(keys %mrna) . " transcript sequences\n";
close $log;
